package com.nordeto.blackpinkmusicalbum;

final class Audio472457DownloadListener
	implements Downloader.DownloadListener
{

	final Audio472457 this$0;
	final AudioItem val$item;

	@Override
	public final void onDownloaded(FetchResult audiodata)
	{
		Audio472457.handleFetchResult(this$0, val$item, audiodata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -3 and -1 keep their message
		if (i != -3 && i != -1)
		{
			return;
		}
		// Any other code leaves downloadError unchanged, so an earlier message survives.
		this$0.downloadError = s;
	}

	Audio472457DownloadListener(Audio472457 audio472457, AudioItem audioitem)
	{
		this$0 = audio472457;
		val$item = audioitem;
	}
}
