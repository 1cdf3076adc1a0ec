package com.nordeto.blackpinkmusicalbum;

final class Audio472457TrackInfoCallback
	implements InfoCallback
{

	final Audio472457 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Audio472457.clearPendingRequest(this$0);
		this$0.trackTitle = val$item.title;
		// A null TrackInfo blanks artist, album and genre instead of keeping the previous track's
		// values.
		if (trackinfo != null)
		{
			this$0.artist = trackinfo.artist;
			this$0.album = trackinfo.album;
			this$0.genre = trackinfo.genre;
		} else
		{
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		// Lyrics are always cleared, whatever trackinfo holds.
		this$0.lyrics = "";
		this$0.url = val$item.url;
		Audio472457.applyTrackDetails(this$0);
		this$0.infoLoaded = true;
		Audio472457.refreshControls(this$0);
		this$0.showDialog(2);
	}

	Audio472457TrackInfoCallback(Audio472457 audio472457, AudioItem audioitem)
	{
		this$0 = audio472457;
		val$item = audioitem;
	}
}
