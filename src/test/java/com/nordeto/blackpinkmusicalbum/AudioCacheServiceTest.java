/*
 * Exercises AudioCacheService through its start intents and its binder, against a TrackServer on
 * 127.0.0.1. setUp points java.io.tmpdir at the cache directory and has the runner record the
 * service's broadcasts. It serves a tagged MP3, an HTML page under an .mp3 path, and a 200000-byte
 * file that is held back. start sends one action with a single string extra, runs the runner and
 * returns the live service. statusChanges collects one uri's STATUS_CHANGE statuses in order. The
 * tests cover downloads and their notification, HTML answers, cache reuse, cancel, delete, saving,
 * loading and merging cache files, and ignored replies.
 */
package com.nordeto.blackpinkmusicalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService started by its intents and used through its binder, against an HTTP server
 * on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Names are a prefix plus a suffix, such as ACTION + "DOWNLOAD" or EXTRA + "FROM_URI". The
     * extra prefix is the same for intents and broadcasts.
     */
    private static final String ACTION = "com.nordeto.blackpinkmusicalbum.AudioCache.action.";
    private static final String BROADCAST = "com.nordeto.blackpinkmusicalbum.AudioCache.broadcast.";
    private static final String EXTRA = "com.nordeto.blackpinkmusicalbum.extra.";
    private ServiceRunner runner;
    private Context app;
    private TrackServer server;
    /**
     * The bytes served at /one.mp3, kept to compare with the cached file.
     */
    private byte[] track;

    @Before
    public void setUp() throws Exception {
        runner = new ServiceRunner();
        app = runner.app;
        // As the platform does, java.io.tmpdir is the app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // The tests look up these actions, and only these, through runner.last and
        // runner.broadcasts.
        runner.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
                BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
        track = TrackServer.mp3("An Artist", "An Album", "Pop", "2020");
        // /page.mp3 has an .mp3 path but a text/html type. /long.mp3 is held, so its download can
        // be caught in progress.
        server = new TrackServer("http://127.0.0.1:0/").serve("/one.mp3", "audio/mpeg", track)
                .serve("/page.mp3", "text/html", "<html></html>".getBytes())
                .serve("/long.mp3", "audio/mpeg", new byte[200000]).hold("/long.mp3");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * value may be null, as for START. The tests then read the state that handling the intent left
     * behind once runner.run() returns.
     */
    private AudioCacheService start(String action, String extra, String value) {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        runner.run();
        return cache();
    }

    /**
     * The running service, as its binder hands it to a bound caller.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService cache() {
        // Throws ClassCastException if the binder is not a ServiceBinder.
        return ((ServiceBinder<AudioCacheService>) runner.service(AudioCacheService.class).onBind(null)).getService();
    }

    /**
     * Keeps the order in which the broadcasts were recorded, so a test can compare the whole
     * sequence.
     */
    private List<String> statusChanges(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : runner.broadcasts) {
            // Filtered on the FILE extra, so changes for other uris are left out. equals is called
            // on uri, so a missing FILE extra just doesn't match.
            if (intent.getAction().equals(BROADCAST + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadStoresTheServedFileWithAProgressNotification() throws Exception {
        String uri = server.url("/one.mp3");
        AudioCacheService cache = start("DOWNLOAD", "FROM_URI", uri);

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(uri).status);
        assertTrue(cache.isCached(uri));
        assertTrue(cache.hasEntry(uri));
        assertArrayEquals(track, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertEquals(cache.getFilePath(uri), runner.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Exactly QUEUED, DOWNLOADING and DOWNLOADED, in that order, with nothing in between.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statusChanges(uri));
        assertEquals("audio/*", server.accepted.get(0));
        // The download's notification used the foreground id, and the service had left the
        // foreground when it finished.
        assertEquals(R.id.audio_download_notification, shadowOf(runner.service(AudioCacheService.class)).getLastForegroundNotificationId());
        assertTrue(shadowOf(runner.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndNoFile() {
        String uri = server.url("/page.mp3");
        AudioCacheService cache = start("DOWNLOAD", "FROM_URI", uri);

        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
        assertFalse(cache.isCached(uri));
        // getFilePath still gives a path for the failed uri, but no file exists there.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertNotNull(runner.last(BROADCAST + "ERROR"));
    }

    @Test
    public void aCachedFileIsReportedAndNotFetchedAgain() {
        String uri = server.url("/one.mp3");
        start("DOWNLOAD", "FROM_URI", uri);
        AudioCacheService cache = start("DOWNLOAD", "FROM_URI", uri);

        // Two DOWNLOAD intents made only one request to the server.
        assertEquals(1, server.accepted.size());
        assertEquals(cache.getFilePath(uri), runner.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // After the repeat request the item is READY, not DOWNLOADED.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
        assertTrue(shadowOf(runner.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String uri = server.url("/long.mp3");
        // Started with startNext rather than run, so the held download is still pending for the
        // checks below.
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        runner.startNext();
        AudioCacheService cache = cache();
        // A second request while the first is pending starts no second download.
        assertTrue(cache.downloadFile(uri));
        runner.startNext();
        // The repeat request queued no further service start.
        assertNull(shadowOf(runner.app).peekNextStartedService());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the progress notification shows that some bytes have arrived.
        runner.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The maximum is the 200000-byte length of /long.mp3.
        assertEquals(200000, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("_long.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(uri).status);

        // The held answer is released only after the cancel, so the download is still in progress
        // when it is cancelled.
        cache.cancelDownload(uri);
        runner.startNext();
        server.release();
        runner.await(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves no file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isCached(uri));
        assertTrue(shadowOf(runner.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOrTellsWhyNot() throws Exception {
        String uri = server.url("/one.mp3");
        AudioCacheService cache = start("DOWNLOAD", "FROM_URI", uri);
        String path = cache.getFilePath(uri);
        // DELETE takes the same FROM_URI extra as DOWNLOAD.
        start("DELETE", "FROM_URI", uri);
        // The deletion is reported by a broadcast, so the test waits for it.
        runner.await(() -> runner.last(BROADCAST + "DELETED") != null);

        assertFalse(new File(path).exists());
        // Once its file is deleted, the item is READY again and no longer cached.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
        assertFalse(cache.isCached(uri));
        assertEquals(path, runner.last(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A folder with a file in it can't be deleted.
        File folder = new File(app.getCacheDir(), "full");
        assertTrue(new File(folder, "inside").mkdirs());
        // Entries are written straight into cacheMap, so the path points at a folder that is not
        // empty.
        cache.cacheMap.setPath("kept", folder.getPath());
        cache.cacheMap.setDownloaded("kept", true);
        // deleteDownload returns true when it takes the request; the failure arrives later as an
        // ERROR broadcast.
        assertTrue(cache.deleteDownload("kept"));
        runner.await(() -> runner.last(BROADCAST + "ERROR") != null);
        assertEquals("Unable to delete " + folder.getPath(), runner.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // When the delete fails, the entry stays cached.
        assertTrue(cache.isCached("kept"));
    }

    @Test
    public void aSavedCacheLoadsBackInANewServiceAndIsSavedOnlyIfChanged() {
        String uri = server.url("/one.mp3");
        // Downloaded while no cache file is current, the entry goes into the first one.
        AudioCacheService cache = start("DOWNLOAD", "FROM_URI", uri);
        // switchCache makes first.cache current, and run() lets the switch finish before the save.
        cache.switchCache("first.cache");
        runner.run();
        String path = cache.getFilePath(uri);
        start("SAVE_CACHE", "FILENAME", "first.cache");
        assertEquals("first.cache", runner.last(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The save runs in AudioCacheSaver, which shows the cache-file notification.
        assertEquals(R.id.audio_cache_file_notification, shadowOf(runner.service(AudioCacheSaver.class)).getLastForegroundNotificationId());

        // With ONLY_IF_CHANGED and no change since the save, no service start is queued.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        runner.startNext();
        assertNull(shadowOf(runner.app).peekNextStartedService());

        // Destroying the service and clearing the static entry for first.cache makes the next
        // service read the file rather than the map still in memory.
        runner.destroy(AudioCacheService.class);
        AudioCacheService.putCacheMap("first.cache", null);
        runner.broadcasts.clear();
        // A START without a uri brings the service up. Its entry for the uri is absent until
        // first.cache is switched in.
        AudioCacheService loaded = start("START", "FROM_URI", null);
        assertFalse(loaded.hasEntry(uri));
        loaded.switchCache("first.cache");
        runner.run();
        assertEquals("first.cache", runner.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(loaded.isCached(uri));
        // The loaded entry keeps its path and its DOWNLOADED status.
        assertEquals(path, loaded.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getCacheItem(uri).status);
    }

    @Test
    public void anotherCacheFileIsMergedInOnceAndDeleted() throws Exception {
        // Built with a null argument and written by write(app, name) into the app's files, where
        // loadAndMerge reads it.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://example/two.mp3", "/cache/two.mp3");
        other.setDownloaded("http://example/two.mp3", true);
        other.setStatus("http://example/two.mp3", CacheItem.Status.DOWNLOADED);
        other.write(app, "other.cache");
        AudioCacheService cache = start("START", "FROM_URI", null);
        cache.switchCache("merged.cache");
        runner.run();

        // Merges other.cache into the current merged.cache. cacheMap stays the object stored for
        // merged.cache, and the entry for other.cache is dropped from the static map.
        cache.loadAndMerge("other.cache");
        runner.run();
        assertEquals("other.cache", runner.last(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached("http://example/two.mp3"));
        assertSame(cache.cacheMap, AudioCacheService.getCacheMap("merged.cache"));
        assertNull(AudioCacheService.getCacheMap("other.cache"));
        // The file's removal is awaited rather than asserted at once.
        runner.await(() -> !app.getFileStreamPath("other.cache").exists());

        // The source is marked not found: it is not loaded again.
        other.write(app, "other.cache");
        cache.loadAndMerge("other.cache");
        // No service start is queued, so the rewritten file is not read.
        assertNull(shadowOf(runner.app).peekNextStartedService());

        // A source that can't be found is marked too.
        cache.loadAndMerge("missing.cache");
        runner.run();
        cache.loadAndMerge("missing.cache");
        // After the first attempt at missing.cache, a second one queues nothing.
        assertNull(shadowOf(runner.app).peekNextStartedService());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        String uri = server.url("/one.mp3");
        AudioCacheService cache = start("START", "FROM_URI", null);
        cache.switchCache("old.cache");
        runner.run();
        // The download is requested while old.cache is current, and the switch to new.cache comes
        // before run() lets it finish.
        assertTrue(cache.downloadFile(uri));
        cache.switchCache("new.cache");
        runner.run();

        // new.cache has no entry for the uri, yet the download completed and its entry was written
        // into old.cache on disk.
        assertFalse(cache.hasEntry(uri));
        assertNotNull(runner.last(BROADCAST + "DOWNLOADED"));
        AudioCacheMap old = AudioCacheMap.read(app, "old.cache");
        assertTrue(old.isCached(uri));
        assertArrayEquals(track, Files.readAllBytes(new File(old.getFilePath(uri)).toPath()));
        assertTrue(shadowOf(runner.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void repliesForAnotherFileThanTheOneInFlightAreIgnored() {
        AudioCacheService cache = start("START", "FROM_URI", null);
        cache.switchCache("current.cache");
        runner.run();
        // A save of the current file is in flight.
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "current.cache"));
        // startNext starts the save without running it to the end, so the save of current.cache
        // stays in flight.
        runner.startNext();
        // Cleared so that only what the fake replies below cause is seen.
        runner.broadcasts.clear();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // A SAVED reply from AudioCacheSaver that names a file other than the one in flight.
        broadcasts.sendBroadcast(new Intent("com.nordeto.blackpinkmusicalbum.AudioCacheSaver.broadcast.SAVED")
                .putExtra(EXTRA + "FILENAME", "elsewhere.cache"));
        AudioCacheMap elsewhere = new AudioCacheMap(null);
        elsewhere.setDownloaded("http://example/x.mp3", true);
        elsewhere.setPath("http://example/x.mp3", "/cache/x.mp3");
        // A map is put under elsewhere.cache, so a LOADED reply for it would have something to
        // merge.
        AudioCacheService.putCacheMap("elsewhere.cache", elsewhere);
        broadcasts.sendBroadcast(new Intent("com.nordeto.blackpinkmusicalbum.AudioCacheLoader.broadcast.LOADED")
                .putExtra(EXTRA + "FILENAME", "elsewhere.cache"));
        // Idling delivers the local broadcasts. The checks then show neither one passed on and the
        // entry not merged.
        runner.idle();

        assertNull(runner.last(BROADCAST + "SAVED"));
        assertNull(runner.last(BROADCAST + "LOADED"));
        assertFalse(cache.hasEntry("http://example/x.mp3"));
    }
}
