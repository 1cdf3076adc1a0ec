/*
 * Listener that hands a finished download for one AudioItem to Audio472459.handleFetchResult and
 * records some error messages on the activity.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472459DownloadListener implements Downloader.DownloadListener
{
    final Audio472459 activity;
    final AudioItem item;

    Audio472459DownloadListener(final Audio472459 audio, final AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(FetchResult fetchResult)
    {
        Audio472459.handleFetchResult(activity, item, fetchResult);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in lastError; any other code is ignored.
        if ((code == -3 || code == -1))
        {
            activity.lastError = message;
        }
    }
}
