/*
 * Fills the Audio472452 track fields once track info arrives. It removes dialog 3 and clears the
 * pending request, then takes title and description from the AudioItem, and artist, album and
 * genre from the TrackInfo, or empty strings when that is null. Last, it applies the details, sets
 * trackInfoReady, refreshes the controls and shows dialog 2.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472452TrackInfoCallback
  implements InfoCallback
{
  final Audio472452 audio;
  final AudioItem item;
  
  Audio472452TrackInfoCallback(Audio472452 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    Audio472452.clearPendingRequest(this.audio);
    this.audio.trackTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackArtist = info.artist;
      this.audio.trackAlbum = info.album;
      this.audio.trackGenre = info.genre;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
    }
    this.audio.trackComment = "";
    this.audio.trackDescription = this.item.description;
    Audio472452.applyTrackDetails(this.audio);
    this.audio.trackInfoReady = true;
    Audio472452.refreshControls(this.audio);
    this.audio.showDialog(2);
  }
}
