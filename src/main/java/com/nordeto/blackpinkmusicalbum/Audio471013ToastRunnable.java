/*
 * Runs on the main thread when a fetch returns no file, after handleFetchResult has ended the
 * request and re-enabled the list.
 */
package com.nordeto.blackpinkmusicalbum;

import android.widget.Toast;

final class Audio471013ToastRunnable
  implements Runnable
{
  final Audio471013 audio;
  
  Audio471013ToastRunnable(Audio471013 audio)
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
