/*
 * Passes a finished download for one AudioItem on to Audio471013.handleFetchResult; on error it
 * stores the message in downloadError only for codes -3 and -1 and ignores every other code.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio471013DownloadListener implements Downloader.DownloadListener
{
  final Audio471013 audio;
  final AudioItem item;
  
  Audio471013DownloadListener(Audio471013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onDownloaded(FetchResult result)
  {
    Audio471013.handleFetchResult(this.audio, this.item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    if ((code != -3) && (code != -1)) {
      return;
    }
    this.audio.downloadError = message;
  }
}
