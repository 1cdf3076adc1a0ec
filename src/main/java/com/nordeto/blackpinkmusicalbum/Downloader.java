package com.nordeto.blackpinkmusicalbum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one file over HTTP on a thread of its own and tells its listener, on that thread, what
 * came of it: a failure first with onError, then onDownloaded in any case. After cancel it tells
 * nothing of the fetch, which runs on to its end or its timeout.
 */
final class Downloader implements Runnable {
    /**
     * Nothing answered, or the answer broke off.
     */
    static final int ERROR_CONNECTION = -1;
    /**
     * The server answered with an HTTP error.
     */
    static final int ERROR_HTTP = -3;

    interface DownloadListener {
        void onDownloaded(FetchResult result);

        void onError(String message, int code);
    }

    private final String url;
    private final String accept;
    private final File file;
    private final DownloadListener listener;
    private volatile boolean cancelled;

    Downloader(String url, String accept, File file, DownloadListener listener) {
        this.url = url;
        this.accept = accept;
        this.file = file;
        this.listener = listener;
    }

    void start() {
        new Thread(this, "Downloader").start();
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        File fetched = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) AlbumActivity.TRACK_INFO_TIMEOUT_MILLIS);
            connection.setReadTimeout((int) AlbumActivity.TRACK_INFO_TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                report("HTTP " + code + " for " + url, ERROR_HTTP);
            } else {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                }
                fetched = file;
            }
        } catch (IOException e) {
            report(e.toString(), ERROR_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (!cancelled) {
            listener.onDownloaded(new FetchResult(url, fetched));
        }
    }

    private void report(String message, int code) {
        if (!cancelled) {
            listener.onError(message, code);
        }
    }
}
