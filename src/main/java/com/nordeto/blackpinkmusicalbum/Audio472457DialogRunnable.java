package com.nordeto.blackpinkmusicalbum;

/**
 * Shows dialog 2 with only the item's title and url, and clears every other field. Here
 * refreshControls runs before the fields are filled.
 */
final class Audio472457DialogRunnable
	implements Runnable
{

	final Audio472457 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio472457.clearPendingRequest(this$0);
		Audio472457.refreshControls(this$0);
		this$0.trackTitle = val$item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.lyrics = "";
		this$0.url = val$item.url;
		Audio472457.applyTrackDetails(this$0);
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}

	Audio472457DialogRunnable(Audio472457 audio472457, AudioItem audioitem)
	{
		this$0 = audio472457;
		val$item = audioitem;
	}
}
