package com.nordeto.blackpinkmusicalbum;

/**
 * Same outcome as a null TrackInfo, except refreshControls runs before the fields are set rather
 * than after.
 */
final class Audio471013DialogRunnable
  implements Runnable
{
  final Audio471013 audio;
  final AudioItem item;
  
  Audio471013DialogRunnable(Audio471013 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio471013.clearPendingRequest(this.audio);
    Audio471013.refreshControls(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackGenre = "";
    this.audio.trackComment = "";
    this.audio.trackDescription = this.item.description;
    Audio471013.applyTrackDetails(this.audio);
    this.audio.trackInfoReady = true;
    this.audio.showDialog(2);
  }
}
