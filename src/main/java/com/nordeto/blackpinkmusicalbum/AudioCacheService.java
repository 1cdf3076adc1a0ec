/*
 * Keeps a cache map of audio download entries keyed by download URI and persists it to named cache
 * files. Loading and saving are done by separate loader and saver services, and downloads run in a
 * FileDownloader service. Callers reach it through start intents or the binder and ask it to
 * download, delete, cancel or switch caches. Results come back as local broadcasts, which four
 * inner receivers handle: they update the current cacheMap, the pendingDownloads set and the
 * activeDownloads counter, then re-broadcast AudioCache events. The static registry carries maps
 * between components by cache filename, because intents here carry only the name. A foreground
 * notification stays up while activeDownloads is above zero; when it drops to zero, the current
 * cache is saved if it changed and the service leaves the foreground.
 */
package com.nordeto.blackpinkmusicalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
        extends Service
        implements CacheListener {
    /**
     * Process-wide registry of maps keyed by cache filename, created lazily by putCacheMap and
     * null until the first put. A ConcurrentHashMap rejects null keys and values, which is why
     * putCacheMap turns a null map into a remove.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Cache file that cacheMap belongs to. An empty value means none has been chosen yet, and
     * switchCache treats that as the first load, which keeps in-memory entries.
     */
    private String currentFilename = "";
    /**
     * Cache file a save is running for. startSaver refuses a second save of the same name until
     * the saver receiver resets this to "".
     */
    private String savingFilename;
    /**
     * Cache file the plain loader is reading. startLoader refuses the same name again until the
     * loader receiver resets this to "" on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFilename;
    /**
     * Cache file to load once the running save ends. The saver receiver starts it and clears it,
     * and startLoader clears it when that name is started directly.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock millis of the last SAVED broadcast for savingFilename. Both timestamps start at
     * 0, so hasChangedSinceSave is false until the first update.
     */
    private long lastSaveTime;
    /**
     * Stamped by every status change and by each successful load or merge.
     */
    private long lastUpdateTime;
    /**
     * Downloads counted as running for the foreground notification. Each finish, cancel or error
     * that matches a pending or selected download decrements it, and it is clamped at 0.
     */
    private int activeDownloads;
    private CacheListener.StatusCallback externalStatusCallback;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads in flight. The receivers set it back to null after the last removal, so
     * every reader must handle null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate. Every broadcast helper below dereferences it, so none may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Receives deletions done by the map itself and reports each as a DELETED broadcast, or as
     * ERROR with a formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDelete(String filename, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(filename, filePath);
            } else {
                AudioCacheService.this.broadcastFileError(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Field initializers run in textual order, so deleteCallback must stay declared above this
     * line or the map would receive null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteCallback);
    /**
     * Each status change stamps lastUpdateTime, broadcasts STATUS_CHANGE with the enum name and
     * the URI, and then forwards it to externalStatusCallback when one is set.
     */
    private CacheListener.StatusCallback statusCallback = new CacheListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status) {
            // This stamp is what makes hasChangedSinceSave true, so saveCurrent writes the map
            // after any status change.
            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.STATUS", status.name());
            localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILE", filename);
            broadcastManager.sendBroadcast(localIntent);
            if (AudioCacheService.this.externalStatusCallback != null) {
                AudioCacheService.this.externalStatusCallback.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Ignores a null or empty name. A null map removes the entry instead, for example
     * putCacheMap("a", null) drops "a".
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put, and for names never registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Starts a save only when an update came after the last successful save. For example,
     * lastUpdateTime 1500 against lastSaveTime 1200 saves, and 1200 against 1500 does nothing.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            startSaver(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * Persisted per filename in the "AudioCacheService" private preferences.
     * loadAndMerge reads it back, and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers data under filename before starting the saver, because the intent carries only the
     * name. A second request for the name already being saved is dropped, and the map is not
     * re-registered in that case.
     */
    private void startSaver(String filename, AudioCacheMap data) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((data != null) && (!filename.equals(this.savingFilename))) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, data);
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME", filename);
                // Set before the service starts, so an immediate second call for the same name is
                // refused.
                this.savingFilename = filename;
                // ContextCompat starts a foreground service on API 26 and above and a plain
                // service below that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes filename the current cache. If no map is registered yet, the in-memory map on a full
     * load, else an empty map, stands in and is registered at once while the loader reads the
     * file. If a map is registered, isFullLoad merges the current in-memory entries into it before
     * it takes over.
     */
    private void loadCache(String filename, boolean isFullLoad) {
        // For example, switching to "b" with nothing registered registers a fresh empty map under
        // "b" and starts its loader. When the loader's LOADED arrives, loadCache("b", true) runs
        // again and picks up whatever is then registered under "b".
        AudioCacheMap data = getCacheMap(filename);
        if (data == null) {
            // On a full load the in-memory map is kept, so entries added before the file was read
            // survive. Otherwise a fresh empty map replaces it.
            if ((!isFullLoad) || (this.cacheMap == null)) this.cacheMap = new AudioCacheMap(this.deleteCallback);
            this.cacheMap.statusCallback = this.statusCallback;
            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            data.deleteCallback = this.deleteCallback;
            data.statusCallback = this.statusCallback;
            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if ((isFullLoad) && (this.cacheMap != null) && (data != this.cacheMap)) {
                data.merge(this.cacheMap);
            }
            this.cacheMap = data;
        }
        // Set last, so the receivers and download() see the new cache name only after cacheMap
        // points at its map.
        this.currentFilename = filename;
    }

    /**
     * Strict comparison: equal timestamps count as unchanged, and both start at 0.
     */
    private boolean hasChangedSinceSave() {
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Built once and reused. download() resets the text, and PROGRESS updates set the text and the
     * bar on the same builder. Its channel id matches the channel created in onCreate on API 26
     * and above.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }

    /**
     * Lazily creates the set. Adding a URI twice is harmless, because download() and the
     * DOWNLOADING broadcast may both add it.
     */
    private void addPendingDownload(String filename) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(filename);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell which file
     * failed.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Ignores null or empty names and the name already loading. It uses a plain startService,
     * unlike the saver, and does not touch savingFilename.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFilename))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // A direct start satisfies a queued request for the same name, so it is dropped from
            // the queue.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Delegates to the current map and does nothing once onDestroy has nulled cacheMap. The same
     * holds for setStatus and setDownloaded.
     */
    public final void setProgress(String filename, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(filename, progress);
        }
    }

    public final void setStatus(String filename, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(filename, status);
        }
    }

    /**
     * FROM_URI carries the download URI and TO_PATH the local file path.
     */
    final void broadcastDownloaded(String filename, String filePath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI", filename);
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(localIntent);
    }

    public final void setDownloaded(String filename, boolean isDownloaded) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(filename, isDownloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a new
     * download was started. Returns false for a null map, a null or empty URI, or no network, with
     * nothing changed.
     */
    public final boolean download(String filename, boolean overwrite, boolean autoPlay, PendingIntent autoPlayAction) {
        // Checked before the map and name checks; isPending returns false for a null URI.
        if (isPending(filename)) {
            return true;
        }
        if ((this.cacheMap != null) && (filename != null) && (filename.length() > 0)) {
            // A cached entry whose file has vanished from disk falls through to a fresh download.
            if ((!overwrite) && (this.cacheMap.isCached(filename))) {
                String filePath = this.cacheMap.getFilePath(filename);
                File file = new File(filePath);
                if (file.exists()) {
                    // Marks the entry READY and answers with ALREADY_IN_CACHE instead of
                    // downloading again.
                    this.cacheMap.setStatus(filename, CacheItem.Status.READY);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI", filename);
                    localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(localIntent);
                    return true;
                }
            }
            if (NetworkHelper.isOnline()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before startForeground. Each matching DOWNLOADED, CANCELLED or ERROR
                // from the downloader or the updater decrements it again.
                this.activeDownloads += 1;
                // Uses the same id that PROGRESS notifies with, so progress updates replace this
                // notification in place.
                startForeground(R.id.audio_download_notification, notification);
                this.cacheMap.setStatus(filename, CacheItem.Status.QUEUED);
                File file = new File(this.cacheMap.getDirectory());
                // The mkdirs result is ignored; a directory that already exists is fine.
                file.mkdirs();
                // The target path is stored in the map first, and TO_PATH reads it back through
                // getFilePath.
                String targetPath = this.cacheMap.createPath(filename);
                this.cacheMap.setPath(filename, targetPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI", filename);
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH", this.cacheMap.getFilePath(filename));
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache current at this moment. FileDownloaderReceiver
                // compares it with currentFilename at finish time to tell whether the result
                // belongs to the current map.
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayAction != null) {
                    intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.AUTOPLAY_INTENT", autoPlayAction);
                }
                // The overwrite argument only decides whether the cached check above is skipped;
                // the downloader itself is given false.
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.nordeto.blackpinkmusicalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // Added after the service starts. The downloader's DOWNLOADING broadcast adds it
                // again, which the set ignores.
                addPendingDownload(filename);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String filename, String filePath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.DELETED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI", filename);
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * filename must not be null. Names marked not found and the current cache are skipped.
     * Otherwise the loader runs with MERGE_AND_DELETE, and AudioCacheLoaderReceiver then merges,
     * deletes and marks that file, so later calls skip it. loadingFilename is not set, so this
     * does not block startLoader.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                if (!filename.equals(this.currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME", filename);
                    intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Puts the error text in ERROR_MESSAGE and the URI in FILE, unlike broadcastError.
     */
    final void broadcastFileError(String filename, String errorMsg) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.ERROR_MESSAGE", errorMsg);
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILE", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * filename must not be null. For example, with current "a" and a switch to "b": a's map is
     * registered, "a" is saved, then loadCache("b", false) runs. When current is still "", the
     * first switch does a full load and keeps the in-memory entries.
     */
    public final void switchCache(final String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if ((this.currentFilename == null) || (this.currentFilename.length() <= 0)) {
                    loadCache(filename, true);
                    return;
                }
                else{
                    // Re-registers the map even when startSaver then skips because a save of "a"
                    // is already running, so the registry still holds the newest map for that
                    // name.
                    putCacheMap(this.currentFilename, this.cacheMap);
                    saveCache(this.currentFilename);
                }
            }
            // Also reached when cacheMap is null, and then loadCache builds a fresh map.
            loadCache(filename, false);
        }
    }

    /**
     * Null-safe on both the set and the URI.
     */
    final boolean isPending(String filename) {
        return (this.pendingDownloads != null) && (filename != null) && (this.pendingDownloads.contains(filename));
    }

    /**
     * Shorthand for a download with no overwrite, no autoplay and no autoplay action.
     */
    public final boolean downloadFile(final String filename) {
        return download(filename, false, false, null);
    }

    /**
     * Acts only on entries that are QUEUED or DOWNLOADING. The map's status is not changed here;
     * the downloader's CANCELLED broadcast, handled in FileDownloaderReceiver, sets it.
     */
    public final void cancelDownload(final String filename) {
        if ((this.cacheMap != null) && (filename != null) && (filename.length() > 0)) {
            CacheItem.Status status = this.cacheMap.getStatus(filename);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.nordeto.blackpinkmusicalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI", filename);
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.nordeto.blackpinkmusicalbum.extra.AUDIO_CACHE_FILENAME", this.currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns false for a null map, a null or empty URI, no network, or an entry that is not
     * cached. Every other case returns true, including an empty stored path, which changes
     * nothing.
     */
    public final boolean deleteDownload(final String filename) {
        if ((this.cacheMap != null) && (filename != null) && (filename.length() > 0)) {
            if (!NetworkHelper.isOnline()) {
                return false;
            }
            if (!this.cacheMap.isCached(filename)) {
                return false;
            }
            final String path = this.cacheMap.getFilePath(filename);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // The delete finishes later through the listener, so true is returned before
                    // the file is gone. On success the entry becomes not downloaded and READY and
                    // DELETED is broadcast; on failure an ERROR with the path is sent.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                AudioCacheService.this.cacheMap.setDownloaded(filename, false);
                                AudioCacheService.this.cacheMap.setStatus(filename, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(filename, path);
                            } else {
                                AudioCacheService.this.broadcastFileError(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone from disk, so the entry is reset at once and no
                // broadcast is sent.
                this.cacheMap.setDownloaded(filename, false);
                this.cacheMap.setStatus(filename, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when no map exists, so callers get a non-null item from this
     * branch.
     */
    public final CacheItem getCacheItem(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.hasEntry(filename);
        }
        return false;
    }

    public final boolean isCached(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(filename);
        }
        return false;
    }

    /**
     * Returns "" when no map exists. Like hasEntry and isCached, it reflects only the current
     * cache.
     */
    public final String getFilePath(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(filename);
        }
        return "";
    }

    /**
     * Sent after a plain load of the current cache and after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = ((NotificationManager) getSystemService("notification"));
        // Notification channels exist only from API 26. This one is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map, or the shared AudioCacheMap.EMPTY instance, with a fresh map before
        // statusCallback is attached.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(this.deleteCallback);
        }
        this.cacheMap.statusCallback = this.statusCallback;
        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance would not register it twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.blackpinkmusicalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.blackpinkmusicalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.blackpinkmusicalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Reset on registration, so the first save request is not refused by startSaver.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Reset on registration, so the first startLoader call is not refused.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.blackpinkmusicalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.blackpinkmusicalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.blackpinkmusicalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast changes state during teardown.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Runs after savingFilename was reset to "", so an earlier unfinished save of the same
        // name does not block this final one. Its SAVED result is no longer received.
        saveCurrent();
        // Detaches both callbacks, because the map may stay in the static registry after this
        // service is gone.
        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.deleteCallback = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only brings the service up, and SET_ITEM is accepted and ignored.
     * START_NOT_STICKY: after the process is killed, the service is not recreated until a new
     * start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; the string comparisons below assume it is
        // non-null.
        String action = intent.getAction();
        if (!action.equals("com.nordeto.blackpinkmusicalbum.AudioCache.action.START")) {
            String filename;
            if (action.equals("com.nordeto.blackpinkmusicalbum.AudioCache.action.SAVE_CACHE")) {
                filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                // A missing or empty name falls back to the current cache. If both are empty,
                // startSaver ignores the empty name.
                if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                    filename = this.currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save runs only when hasChangedSinceSave is true;
                // without it, the save always runs.
                boolean onlyIfChanged = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.extra.ONLY_IF_CHANGED", false);
                if ((!onlyIfChanged) || (hasChangedSinceSave())) {
                    saveCache(filename);
                }
            } else if (action.equals("com.nordeto.blackpinkmusicalbum.AudioCache.action.LOAD_CACHE")) {
                filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                // Same fallback as for saving. startLoader then ignores an empty name or one
                // already loading.
                if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
                    filename = this.currentFilename;
                }
                startLoader(filename);
            } else if (!action.equals("com.nordeto.blackpinkmusicalbum.AudioCache.action.SET_ITEM")) {
                // Both branches read the URI from FROM_URI, and the boolean results are discarded.
                if (action.equals("com.nordeto.blackpinkmusicalbum.AudioCache.action.DOWNLOAD")) {
                    filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.extra.OVERWRITE", false);
                    boolean autoPlay = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.extra.AUTOPLAY", false);
                    PendingIntent autoPlayAction = intent.getParcelableExtra("com.nordeto.blackpinkmusicalbum.extra.AUTOPLAY_INTENT");
                    download(filename, overwrite, autoPlay, autoPlayAction);
                } else if (action.equals("com.nordeto.blackpinkmusicalbum.AudioCache.action.DELETE")) {
                    filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI");
                    deleteDownload(filename);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with a cache that is not current. SAVED runs autoplay and always broadcasts
     * DOWNLOADED, but adjusts pending bookkeeping only when the URI is still pending. CANCELLED
     * and ERROR only clean up pending state and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.blackpinkmusicalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.KEY");
                if ((filename != null) && (filename.length() > 0)) {
                    String filePath = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayAction = intent.getParcelableExtra("com.nordeto.blackpinkmusicalbum.extra.AUTOPLAY_INTENT");
                        if (autoPlayAction != null) {
                            // A cancelled PendingIntent just means no autoplay happens, so the
                            // exception is dropped.
                            try {
                                autoPlayAction.send();
                            } catch (PendingIntent.CanceledException localException) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPending(filename)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(filename);
                            // The empty set is replaced by null, which isPending and
                            // addPendingDownload already handle.
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(filename, filePath);
                        AudioCacheService.this.activeDownloads -= 1;
                        // For example, with two downloads the counter goes 2, then 1 (notification
                        // stays), then 0, which saves the current cache if it changed and removes
                        // the notification. The clamp keeps it from going negative when more
                        // finishes arrive than starts were counted.
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(filename, filePath);
                    }
                }
            } else if ("com.nordeto.blackpinkmusicalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.KEY");
                if ((filename != null) && (filename.length() > 0) && (AudioCacheService.this.isPending(filename))) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(filename);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.nordeto.blackpinkmusicalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.KEY");
                if ((filename != null) && (filename.length() > 0) && (AudioCacheService.this.isPending(filename))) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(filename);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * filename here is the cache name stamped on the download when it started, and isSelected says
     * whether that cache is still current. Each event updates the current map only when the
     * download is selected or the current map already has an entry for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.AUDIO_CACHE_FILENAME");
            // Downloads started by download() carry currentFilename, so isSelected holds unless
            // switchCache ran in between.
            boolean isSelected = ((filename != null) && (filename.equals(currentFilename)));
            if ("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadFilename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI");
                // Marks the entry DOWNLOADING and adds the URI to the pending set even if
                // download() did not, then re-broadcasts it as an AudioCache DOWNLOADING event.
                if ((downloadFilename != null) && (downloadFilename.length() > 0) && ((isSelected) || (cacheMap.hasEntry(downloadFilename)))) {
                    String downloadTo = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH");
                    cacheMap.setStatus(downloadFilename, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(downloadFilename);
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI", downloadFilename);
                    localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH", downloadTo);
                    broadcastManager.sendBroadcast(localIntent);
                }
            }
            // A plain if rather than else-if, but DOWNLOADING and DOWNLOADED are different
            // actions, so at most one of the two blocks runs.
            if ("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadFilename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI");
                if ((downloadFilename != null) && (downloadFilename.length() > 0)) {
                    if ((isSelected) || (cacheMap.hasEntry(downloadFilename))) {
                        String downloadTo = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH");
                        // Both setters go through the map; the status change stamps
                        // lastUpdateTime, so the later saveCurrent writes this result.
                        cacheMap.setDownloaded(downloadFilename, true);
                        cacheMap.setStatus(downloadFilename, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.nordeto.blackpinkmusicalbum.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException localException) {
                                }
                            }
                        }
                        // Checked before the pending entry is removed
                        boolean wasPending = (isSelected) || (isPending(downloadFilename));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadFilename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(downloadFilename, downloadTo);
                        // A selected download counts as active even if it was removed from the
                        // pending set earlier.
                        if (wasPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache, the result goes to
                    // AudioCacheUpdater as SET_DOWNLOADED. It copies all of the original extras
                    // and adds the cache name, KEY and PATH, and its answer returns to
                    // AudioCacheUpdaterReceiver. This also happens after the current map was
                    // updated because it had an entry.
                    if (!isSelected) {
                        String to = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH");
                        // Forwarded only when the cache name, the URI and the target path are all
                        // non-empty.
                        if ((filename != null) && (!filename.isEmpty()) && (downloadFilename != null) && (!downloadFilename.isEmpty()) && (to != null) && (!to.isEmpty())) {
                            Intent broadcastIntent = new Intent("com.nordeto.blackpinkmusicalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                broadcastIntent.putExtras(intent.getExtras());
                            }
                            broadcastIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.AUDIO_CACHE_FILENAME", filename);
                            broadcastIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.KEY", downloadFilename);
                            broadcastIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.PATH", to);


                            // Started as a foreground service, the same way the saver is.
                            ContextCompat.startForegroundService(AudioCacheService.this, broadcastIntent);
                        }
                    }
                }
            } else if ("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadFilename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI");
                // Progress only refreshes the notification; the map and the counters are not
                // touched.
                if ((downloadFilename != null) && (downloadFilename.length() > 0) && ((isSelected) || (cacheMap.hasEntry(downloadFilename)))) {
                    long progress = intent.getLongExtra("com.nordeto.blackpinkmusicalbum.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.nordeto.blackpinkmusicalbum.extra.TOTAL_BYTES", 0L);
                    String downloadTo = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.TO_PATH");
                    String shownName = "";
                    if (downloadTo != null) {
                        shownName = downloadTo;
                        // For example, "/data/audio/song.mp3" yields "song.mp3". "C:\a\b.mp3" has
                        // no '/', so the backslash is used. "b.mp3" has neither separator and is
                        // shown whole.
                        int index = downloadTo.lastIndexOf('/');
                        if (index < 0) {
                            index = downloadTo.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            shownName = shownName.substring(index + 1);
                        }
                    }
                    // Byte counts are cast to int for the bar. Using the foreground id with
                    // setOnlyAlertOnce updates the notification in place without alerting again.
                    Notification notification = getNotificationBuilder().setContentText(shownName).setProgress((int) total, (int) progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            } else if ("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadFilename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI");
                if ((downloadFilename != null) && (downloadFilename.length() > 0) && ((isSelected) || (cacheMap.hasEntry(downloadFilename)))) {
                    // Marks the entry CANCELLED. Pending cleanup and the counter change happen
                    // only when the download is selected or still pending.
                    cacheMap.setStatus(downloadFilename, CacheItem.Status.CANCELLED);
                    if ((isSelected) || (isPending(downloadFilename))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadFilename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.nordeto.blackpinkmusicalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadFilename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FROM_URI");
                if ((downloadFilename != null) && (downloadFilename.length() > 0)) {
                    if ((isSelected) || (cacheMap.hasEntry(downloadFilename))) {
                        // Marks the entry ERROR, then broadcasts ERROR with the downloader's text
                        // when it is present, or the blank broadcastError otherwise.
                        cacheMap.setStatus(downloadFilename, CacheItem.Status.ERROR);
                        String errorMsg = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.ERROR_MESSAGE");
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory("android.intent.category.DEFAULT");
                            errorIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILE", errorMsg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same pending and counter cleanup as for CANCELLED, including the save
                        // and the foreground stop when the counter reaches zero.
                        if ((isSelected) || (isPending(downloadFilename))) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadFilename);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * MERGE_AND_DELETE selects between two modes. In merge mode, the map registered under the
     * loaded name absorbs the current entries and becomes cacheMap under currentFilename. Its
     * cache file is then deleted, the name is marked not found, and it is dropped from the
     * registry. In the plain mode, a load of the current cache is installed through loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean removed = false;
                        if (filename.length() > 0) {
                            // The current cache is excluded, since merging would otherwise delete
                            // its own file.
                            if (!filename.equals(AudioCacheService.this.currentFilename)) {
                                AudioCacheMap oldMap = AudioCacheService.getCacheMap(filename);
                                if (oldMap != null) {
                                    if (oldMap != null) {
                                        oldMap.deleteCallback = AudioCacheService.this.deleteCallback;
                                        oldMap.statusCallback = AudioCacheService.this.statusCallback;
                                        if ((oldMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                                            oldMap.merge(AudioCacheService.this.cacheMap);
                                        }
                                        // After the merge, the old map object holds the combined
                                        // entries and replaces cacheMap, and the current name now
                                        // points to it.
                                        AudioCacheService.this.cacheMap = oldMap;
                                        AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                    }
                                    // The cache file is resolved with getFileStreamPath, so it
                                    // lives in the app's private files directory.
                                    File file = getFileStreamPath(filename);
                                    String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        // The merged cache file is deleted without reporting the result
                                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                            @Override
                                            public final void onDeleteResult(boolean deleted) {
                                            }
                                        }).execute(path);
                                    }
                                    // Once marked, loadAndMerge skips this name for good, even if
                                    // the file delete fails.
                                    markNotFound(AudioCacheService.this, filename);
                                    if ((filename.length() > 0) && (AudioCacheService.cacheMaps != null)) {
                                        AudioCacheService.cacheMaps.remove(filename);
                                    }
                                    removed = true;
                                }
                            }
                        }
                        // removed is true only when a registered map was found. The stamp then
                        // makes the merged result saveable, and LOADED is broadcast.
                        if (removed) {
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // A full loadCache takes the map registered under this name and merges in
                        // the in-memory entries when it is a different object.
                        AudioCacheService.this.loadCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // Cleared last, so another load of this name can start only after the map
                        // is installed.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                // Only a cancel for the load this service started is reported; others are ignored.
                if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is marked, so loadAndMerge stops asking for it. In
                // plain mode a blank ERROR is sent and the loading slot is freed.
                if (delete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.nordeto.blackpinkmusicalbum.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without a broadcast.
                if (!delete)
                    if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename))) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
            }
        }
    }

    /**
     * Reacts only to results for savingFilename. Each outcome, whether SAVED, CANCELLED or ERROR,
     * frees the save slot and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.nordeto.blackpinkmusicalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    // For example, updates at 1000 and a SAVED at 1200 make hasChangedSinceSave
                    // false until the next status change stamps a later time.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
                        // startLoader clears queuedFilename itself when it starts the name, and
                        // the next line clears it anyway, even if the loader refused because that
                        // name was already loading.
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.nordeto.blackpinkmusicalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    // Reported as CANCELLED with the cache name, through the same helper the
                    // loader receiver uses.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            } else if ("com.nordeto.blackpinkmusicalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.nordeto.blackpinkmusicalbum.extra.FILENAME");
                if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename))) {
                    // A failed save leaves lastSaveTime unchanged, so hasChangedSinceSave stays
                    // true and a later saveCurrent retries.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if ((AudioCacheService.this.queuedFilename != null) && (AudioCacheService.this.queuedFilename.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }
}
