package com.nordeto.blackpinkmusicalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloaded audio files of one cache, keyed by the URI each was fetched from. Each status
 * change goes to statusCallback; a file that the map itself deletes is reported to
 * deleteCallback.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDelete(String filename, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile CacheListener.StatusCallback statusCallback;
    public volatile DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads a cache file that write made among the app's private files.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        } catch (ClassNotFoundException e) {
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    void write(Context context, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeObject(new HashMap<>(items));
        }
    }

    /**
     * Takes in the other map's entries. Where both hold a file for the same URI, this map's entry
     * stays and the other's file is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String filename = entry.getKey();
            CacheItem theirs = entry.getValue();
            if (isCached(filename)) {
                if (theirs.downloaded && !theirs.path.equals(getFilePath(filename)) && new File(theirs.path).exists()) {
                    boolean success = new File(theirs.path).delete();
                    if (deleteCallback != null) {
                        deleteCallback.onDelete(filename, theirs.path, success);
                    }
                }
            } else {
                items.put(filename, theirs);
                notifyStatus(filename, theirs.status);
            }
        }
    }

    private CacheItem entry(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = CacheItem.empty();
            items.put(filename, item);
        }
        return item;
    }

    private void notifyStatus(String filename, CacheItem.Status status) {
        CacheListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(filename, status);
        }
    }

    public void setProgress(String filename, int progress) {
        entry(filename).progress = progress;
    }

    public void setStatus(String filename, CacheItem.Status status) {
        entry(filename).status = status;
        notifyStatus(filename, status);
    }

    public void setDownloaded(String filename, boolean downloaded) {
        entry(filename).downloaded = downloaded;
    }

    public void setPath(String filename, String path) {
        entry(filename).path = path;
    }

    /**
     * The file a download of this URI is stored in: the URI's last segment in the cache
     * directory, after a hash of the whole URI so that files of the same name don't meet.
     */
    public String createPath(String filename) {
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        return new File(getDirectory(), Integer.toHexString(filename.hashCode()) + "_" + name).getPath();
    }

    /**
     * The audio folder in the app's cache directory, which the platform gives as java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String getFilePath(String filename) {
        return getItem(filename).path;
    }

    public CacheItem.Status getStatus(String filename) {
        return getItem(filename).status;
    }

    public CacheItem getItem(String filename) {
        CacheItem item = filename != null ? items.get(filename) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasEntry(String filename) {
        return filename != null && items.containsKey(filename);
    }

    public boolean isCached(String filename) {
        CacheItem item = getItem(filename);
        return item.downloaded && item.path.length() > 0;
    }
}
