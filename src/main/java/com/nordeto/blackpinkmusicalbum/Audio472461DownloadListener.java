package com.nordeto.blackpinkmusicalbum;

/**
 * Download listener that stores the reported error message on the activity for certain codes.
 */
final class Audio472461DownloadListener implements Downloader.DownloadListener {

    final Audio472461 activity;

    final AudioItem audioItem;

    Audio472461DownloadListener(Audio472461 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(FetchResult audioData) {
        Audio472461.handleFetchResult(activity, audioItem, audioData);
    }

    @Override
    public final void onError(String message, int result) {
        // Only results -3 and -1 record the message. Any other result is ignored.
        if (result == -3) {
            activity.downloadError = message;
            return;
        }
        if (result == -1) {
            activity.downloadError = message;
        }
    }
}
