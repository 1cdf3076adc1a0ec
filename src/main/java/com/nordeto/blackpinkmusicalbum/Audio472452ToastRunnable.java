package com.nordeto.blackpinkmusicalbum;

import android.widget.Toast;

final class Audio472452ToastRunnable
  implements Runnable
{
  final Audio472452 audio;
  
  Audio472452ToastRunnable(Audio472452 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
