package com.nordeto.blackpinkmusicalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time on its worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's own
 * extras. CANCEL acts in onStartCommand, so it reaches a download that is running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.nordeto.blackpinkmusicalbum.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.nordeto.blackpinkmusicalbum.extra.";

    /**
     * URIs whose CANCEL intent onHandleIntent has not reached yet.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelled.remove(uri);
            return;
        }
        if (cancelled.contains(uri)) {
            broadcast(reply(intent, "CANCELLED"));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        broadcast(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType() == null ? "" : connection.getContentType();
            String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
            }
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (cancelled.contains(uri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    broadcast(reply(intent, "PROGRESS").putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            if (cancelled.contains(uri)) {
                file.delete();
                broadcast(reply(intent, "CANCELLED"));
            } else {
                broadcast(reply(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            broadcast(reply(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(Intent request, String broadcast) {
        return new Intent(BROADCAST_PREFIX + broadcast).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent intent) {
        broadcastManager.sendBroadcast(intent);
    }
}
