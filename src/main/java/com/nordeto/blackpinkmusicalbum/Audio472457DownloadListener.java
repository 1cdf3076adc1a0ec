/*
 * Passes a finished download to Audio472457.handleFetchResult and stores the error message on the
 * activity for the two error codes it keeps.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472457DownloadListener
	implements Downloader.DownloadListener
{

	final Audio472457 activity;
	final AudioItem item;

	@Override
	public final void onDownloaded(FetchResult audiodata)
	{
		Audio472457.handleFetchResult(activity, item, audiodata);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only error codes -3 and -1 keep their message
		if (code != -3 && code != -1)
		{
			return;
		}
		// Any other code leaves an earlier downloadError unchanged.
		activity.downloadError = message;
	}

	Audio472457DownloadListener(Audio472457 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
}
