package com.nordeto.blackpinkmusicalbum;

/**
 * Same outcome as a null TrackInfo, except refreshControls runs before the fields are set rather
 * than after.
 */
final class Audio472452DialogRunnable
  implements Runnable
{
  final Audio472452 audio;
  final AudioItem item;
  
  Audio472452DialogRunnable(Audio472452 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio472452.clearPendingRequest(this.audio);
    Audio472452.refreshControls(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackGenre = "";
    this.audio.trackComment = "";
    this.audio.trackDescription = this.item.description;
    Audio472452.applyTrackDetails(this.audio);
    this.audio.trackInfoReady = true;
    this.audio.showDialog(2);
  }
}
