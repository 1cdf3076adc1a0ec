package com.nordeto.blackpinkmusicalbum;

/**
 * Shows dialog 2 with only the item's title and url, and clears every other field. Here
 * refreshControls runs before the fields are filled.
 */
final class Audio472457DialogRunnable
	implements Runnable
{

	final Audio472457 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio472457.clearPendingRequest(activity);
		Audio472457.refreshControls(activity);
		activity.trackTitle = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.lyrics = "";
		activity.url = item.url;
		Audio472457.applyTrackDetails(activity);
		activity.infoLoaded = true;
		activity.showDialog(2);
	}

	Audio472457DialogRunnable(Audio472457 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
