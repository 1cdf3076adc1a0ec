package com.nordeto.blackpinkmusicalbum;

/**
 * Receives download results for one item.
 */
final class Audio472455DownloadListener implements Downloader.DownloadListener
{
	final Audio472455 audio;
	final AudioItem item;

	Audio472455DownloadListener(Audio472455 audio, AudioItem item)
	{
		this.audio = audio; this.item = item;
	}

	@Override
	public final void onDownloaded(FetchResult data)
	{
		Audio472455.handleFetchResult(audio, item, data);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only response codes -3 and -1 keep their message
		switch (code)
		{
			case -3:
			case -1:
				// Other codes leave lastError as it was, so it may hold an earlier error.
				audio.lastError = message;
				break;
		}
	}
}
