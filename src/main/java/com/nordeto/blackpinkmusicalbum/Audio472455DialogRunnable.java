package com.nordeto.blackpinkmusicalbum;

/**
 * Same outcome as Audio472455TrackInfoCallback given null trackInfo, except refreshControls runs
 * before the fields are filled.
 */
final class Audio472455DialogRunnable implements Runnable
{
	final Audio472455 audio;
	final AudioItem item;

	Audio472455DialogRunnable(Audio472455 audio, AudioItem item)
	{
		this.audio = audio; this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		// No track info available: go on with empty details
		Audio472455.clearPendingRequest(audio);
		Audio472455.refreshControls(audio);
		audio.artist = this.item.artist;
		audio.album = "";
		audio.year = "";
		audio.genre = "";
		audio.albumArt = "";
		audio.track = this.item.track;
		Audio472455.applyTrackDetails(audio);
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
}
