/*
 * Fills the activity's track fields from a track-info lookup, using empty strings when no info
 * arrived, then refreshes the controls and shows dialog 2.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472457TrackInfoCallback
	implements InfoCallback
{

	final Audio472457 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio472457.clearPendingRequest(activity);
		activity.trackTitle = item.title;
		if (trackinfo != null)
		{
			activity.artist = trackinfo.artist;
			activity.album = trackinfo.album;
			activity.genre = trackinfo.genre;
		} else
		{
			activity.artist = "";
			activity.album = "";
			activity.genre = "";
		}
		activity.lyrics = "";
		activity.url = item.url;
		Audio472457.applyTrackDetails(activity);
		activity.infoLoaded = true;
		// Unlike Audio472457DialogRunnable, the refresh here comes after the fields and infoLoaded
		// are set.
		Audio472457.refreshControls(activity);
		activity.showDialog(2);
	}

	Audio472457TrackInfoCallback(Audio472457 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
