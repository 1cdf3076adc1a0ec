/*
 * When a fetch returns no file, handleFetchResult clears the request and then runs this on the
 * main thread to close dialog 3 and show a long toast.
 */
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
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
