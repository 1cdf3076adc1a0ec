/*
 * Handles a track-info answer. Artist and track come from the item; album, year and genre come
 * from trackInfo, or are empty when it is null. Album art is cleared, then the details are
 * applied, controls refreshed and dialog 2 shown.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472455TrackInfoCallback implements InfoCallback
{
	final Audio472455 audio;
	final AudioItem item;

	Audio472455TrackInfoCallback(Audio472455 audio, AudioItem item)
	{
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);

		Audio472455.clearPendingRequest(audio);
		audio.artist = this.item.artist;
		if (trackInfo != null)
		{
			audio.album = trackInfo.album;
			audio.year = trackInfo.year;
			audio.genre = trackInfo.genre;
		}
		else
		{
			audio.album = "";
			audio.year = "";
			audio.genre = "";
		}
		audio.albumArt = "";
		audio.track = this.item.track;

		Audio472455.applyTrackDetails(audio);
		audio.trackInfoShown = true;
		Audio472455.refreshControls(audio);
		audio.showDialog(2);
	}
}
