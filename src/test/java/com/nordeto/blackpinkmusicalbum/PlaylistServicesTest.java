/*
 * Drives the six playlist services with intents whose actions are a screen's PlaylistManager
 * prefix plus action.LOAD, EXPAND, SAVE or CANCEL. The tests then read the recorded broadcasts and
 * the STATUS string stored in preferences named by the prefix without its final dot. start clears
 * the recorded broadcasts first, so broadcast only sees what the latest intent caused. album
 * builds a one-track playlist, and assertSamePlaylist compares playlists field by field. The tests
 * cover save and load round trips, stale files, missing or broken files, expansion from array
 * resources, failures, cancel and the status helpers.
 */
package com.nordeto.blackpinkmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.ObjectOutputStream;

/**
 * The six playlist services, started with their own intents as the album screens start them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
    /**
     * Extras share one PlaylistManager prefix, while actions and broadcasts carry the screen's
     * name, as prefix builds them.
     */
    private static final String EXTRA = "com.nordeto.blackpinkmusicalbum.PlaylistManager.extra.";
    private ServiceRunner runner;
    private Context app;

    @Before
    public void setUp() throws Exception {
        runner = new ServiceRunner();
        app = runner.app;
        // AudioService.playlist is static, so it is reset to keep a value set earlier from
        // satisfying the assertSame checks.
        AudioService.playlist = null;
        // The five broadcast kinds are recorded for every screen, so the outcome of any service
        // can be seen.
        for (String screen : new String[] {"Audio471013", "Audio472452", "Audio472455", "Audio472457", "Audio472459", "Audio472461"}) {
            runner.record(prefix(screen) + "broadcast.PLAYLIST_LOADED", prefix(screen) + "broadcast.PLAYLIST_NOT_LOADED",
                    prefix(screen) + "broadcast.PLAYLIST_EXPANDED", prefix(screen) + "broadcast.PLAYLIST_SAVED",
                    prefix(screen) + "broadcast.ERROR");
        }
    }

    /**
     * For example, "Audio472461" gives
     * "com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager."; the trailing dot lets action
     * and broadcast names be appended.
     */
    private static String prefix(String screen) {
        return "com.nordeto.blackpinkmusicalbum." + screen + ".PlaylistManager.";
    }

    /**
     * The action picks the operation, and the explicit class picks the service that receives it.
     */
    private Intent intent(String screen, String action, Class<?> service) {
        return new Intent(prefix(screen) + "action." + action, null, app, service);
    }

    /**
     * Clearing first means broadcast() and runner.broadcasts.get(0) see only what this intent
     * produced.
     */
    private void start(Intent intent) {
        runner.broadcasts.clear();
        app.startService(intent);
        runner.run();
    }

    /**
     * Null when no broadcast of that name has been recorded since the last start.
     */
    private Intent broadcast(String screen, String name) {
        return runner.last(prefix(screen) + "broadcast." + name);
    }

    /**
     * Drops the trailing dot from the prefix to get the preferences name; returns null when no
     * status is stored.
     */
    private String storedStatus(String screen) {
        return app.getSharedPreferences(prefix(screen).substring(0, prefix(screen).length() - 1), 0).getString("STATUS", null);
    }

    /**
     * Every field that assertSamePlaylist compares gets a value, so a field lost in a round trip
     * fails the comparison.
     */
    static Playlist album() {
        Playlist playlist = new Playlist("album-1", "Album One");
        playlist.description = "The first album";
        playlist.artist = "An Artist";
        playlist.album = "Album One";
        playlist.artwork = "cover";
        AudioItem item = new AudioItem();
        item.title = "Intro";
        item.description = "The intro";
        item.url = "one/intro.mp3";
        item.path = "/somewhere/intro.mp3";
        item.artist = "An Artist";
        item.type = "audio/mpeg";
        item.track = 1;
        playlist.tracks.add(item);
        return playlist;
    }

    /**
     * Compares values, not identity, covering the playlist's fields and each track's fields
     * position by position.
     */
    static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.name, actual.name);
        assertEquals(expected.description, actual.description);
        assertEquals(expected.artist, actual.artist);
        assertEquals(expected.album, actual.album);
        assertEquals(expected.artwork, actual.artwork);
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            AudioItem want = expected.tracks.get(i);
            AudioItem got = actual.tracks.get(i);
            assertEquals(want.title, got.title);
            assertEquals(want.description, got.description);
            assertEquals(want.url, got.url);
            assertEquals(want.path, got.path);
            assertEquals(want.artist, got.artist);
            assertEquals(want.type, got.type);
            assertEquals(want.track, got.track);
        }
    }

    @Test
    public void saveThenLoadGivesThePlaylistBackFieldForField() {
        Playlist saved = album();
        Audio472461_PlaylistManager.setCurrentPlaylist(saved);
        // SAVE writes the playlist set above to the file named by the FILENAME extra.
        start(intent("Audio472461", "SAVE", Audio472461_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "one.playlist"));
        assertEquals("SAVED", storedStatus("Audio472461"));
        assertEquals("one.playlist", broadcast("Audio472461", "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Cleared, so the load below has to fill it from the file.
        Audio472461_PlaylistManager.setCurrentPlaylist(null);
        start(Audio472461_PlaylistManager.createLoadIntent(app, "one.playlist"));
        // A successful load is FRESH, broadcasts the playlist's id and leaves the same object in
        // AudioService.playlist.
        assertEquals(PlaylistStatus.FRESH, Audio472461_PlaylistManager.readStatus(runner.app));
        assertEquals("album-1", broadcast("Audio472461", "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSamePlaylist(saved, Audio472461_PlaylistManager.getCurrentPlaylist());
        assertSame(Audio472461_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void aFileOlderThanTheMaxAgeOrStampedLaterIsStale() throws Exception {
        Audio472452_PlaylistManager.setLoadedPlaylist(album());
        start(intent("Audio472452", "SAVE", Audio472452_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "two.playlist"));
        Audio472452_PlaylistManager.setLoadedPlaylist(null);
        // Sleeping 20 ms makes the saved file older than the 10 ms maximum age used next.
        Thread.sleep(20);

        start(intent("Audio472452", "LOAD", Audio472452_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "two.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        // A stale file is not loaded: the status is STALE, it is broadcast as PLAYLIST_NOT_LOADED,
        // and the loaded playlist stays null.
        assertEquals(PlaylistStatus.STALE, Audio472452_PlaylistManager.readStatus(runner.app));
        assertEquals("STALE", broadcast("Audio472452", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio472452_PlaylistManager.getLoadedPlaylist());

        // Without the extra the max age is a day.
        start(intent("Audio472452", "LOAD", Audio472452_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "two.playlist"));
        assertEquals(PlaylistStatus.FRESH, Audio472452_PlaylistManager.readStatus(runner.app));

        // A long timestamp followed by the serialized playlist, the layout these loads read,
        // stamped 3600000 ms, one hour, in the future.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("later.playlist", 0))) {
            out.writeLong(System.currentTimeMillis() + 3600000L);
            new ObjectOutputStream(out).writeObject(album());
        }
        start(intent("Audio472452", "LOAD", Audio472452_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "later.playlist"));
        // A stamp in the future counts as stale under the default maximum age.
        assertEquals(PlaylistStatus.STALE, Audio472452_PlaylistManager.readStatus(runner.app));
        // A max age of 0, as createLoadIntent sends, takes a file of any age.
        start(Audio472452_PlaylistManager.createLoadIntent(app, "later.playlist"));
        assertEquals(PlaylistStatus.FRESH, Audio472452_PlaylistManager.readStatus(runner.app));
    }

    @Test
    public void aMissingUnnamedOrUnreadableFileIsNotLoaded() throws Exception {
        // A file that does not exist gives NOT_FOUND.
        start(Audio472455_PlaylistManager.createLoadIntent(app, "missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio472455_PlaylistManager.readStatus(runner.app));
        assertEquals("NOT_FOUND", broadcast("Audio472455", "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty filename is an error, reported on the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        start(Audio472455_PlaylistManager.createLoadIntent(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio472455_PlaylistManager.readStatus(runner.app));
        assertEquals("ERROR_LOADING", broadcast("Audio472455", "ERROR").getStringExtra(EXTRA + "STATUS"));

        // A valid stamp followed by a UTF string instead of a serialized object, so reading fails
        // after the stamp.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("broken.playlist", 0))) {
            out.writeLong(System.currentTimeMillis());
            out.writeUTF("not a playlist");
        }
        start(Audio472455_PlaylistManager.createLoadIntent(app, "broken.playlist"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio472455_PlaylistManager.readStatus(runner.app));
        // Unlike the empty name, a broken file is reported through PLAYLIST_NOT_LOADED.
        assertNotNull(broadcast("Audio472455", "PLAYLIST_NOT_LOADED"));
    }

    /**
     * Each resource array supplies one field per track. SAVE_AFTER_EXPANDING asks for a save to
     * the filename once the playlist is expanded.
     */
    private Intent expand(String filename) {
        return intent("Audio472459", "EXPAND", Audio472459_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audio472459_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio472459_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio472459_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio472459_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandBuildsOneTrackPerArrayEntryAndSavesWhenAsked() {
        Playlist source = album();
        Audio472459_PlaylistManager.setLoadedPlaylist(source);
        start(expand("three.playlist"));
        assertEquals("album-1", broadcast("Audio472459", "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The status ends at SAVED rather than EXPANDED, because the save ran after the expansion.
        assertEquals(PlaylistStatus.SAVED, Audio472459_PlaylistManager.getStatus(runner.app));
        assertNotNull(broadcast("Audio472459", "PLAYLIST_SAVED"));

        // The expanded playlist replaces the loaded one and is the same object as
        // AudioService.playlist.
        Playlist expanded = Audio472459_PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The playlist's fields are kept from the source, while its tracks come from the arrays:
        // three of them, in place of the one source track.
        assertEquals("Album One", expanded.name);
        assertEquals("The first album", expanded.description);
        assertEquals("cover", expanded.artwork);
        assertEquals(3, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        assertEquals("Track 2", second.title);
        assertEquals("Track 2 of album 472459", second.description);
        assertEquals("472459/track2.mp3", second.url);
        assertEquals("audio/mpeg", second.type);
        // The track's artist is the playlist's, and the second entry gets track number 2.
        assertEquals("An Artist", second.artist);
        assertEquals(2, second.track);

        Audio472459_PlaylistManager.setLoadedPlaylist(null);
        // Reloading gives an equal playlist, which shows the save wrote the expanded one.
        start(Audio472459_PlaylistManager.createLoadIntent(app, "three.playlist"));
        assertSamePlaylist(expanded, Audio472459_PlaylistManager.getLoadedPlaylist());

        // With an empty filename nothing is saved.
        start(expand(""));
        // With an empty filename the status stops at EXPANDED.
        assertEquals(PlaylistStatus.EXPANDED, Audio472459_PlaylistManager.getStatus(runner.app));
        assertNull(broadcast("Audio472459", "PLAYLIST_SAVED"));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistOrFilenameFail() {
        // There is no playlist, so EXPAND fails and so does the SAVE that follows.
        Audio471013_PlaylistManager.setPlaylist(null);
        start(intent("Audio471013", "EXPAND", Audio471013_PlaylistManager.class));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio471013_PlaylistManager.getStatus(runner.app));
        assertEquals("ERROR_EXPANDING", broadcast("Audio471013", "ERROR").getStringExtra(EXTRA + "STATUS"));

        start(intent("Audio471013", "SAVE", Audio471013_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "four.playlist"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio471013_PlaylistManager.getStatus(runner.app));
        // The ERROR broadcast carries the filename that failed to save.
        assertEquals("four.playlist", broadcast("Audio471013", "ERROR").getStringExtra(EXTRA + "FILENAME"));

        Audio471013_PlaylistManager.setPlaylist(album());
        // With a playlist but no FILENAME extra the save fails too, and four.playlist is never
        // written.
        start(intent("Audio471013", "SAVE", Audio471013_PlaylistManager.class));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio471013_PlaylistManager.getStatus(runner.app));
        assertFalse(app.getFileStreamPath("four.playlist").exists());
    }

    @Test
    public void aCancelledServiceReportsLaterLoadsAndExpansionsCancelled() {
        Audio472457_PlaylistManager.setCurrentPlaylist(album());
        start(intent("Audio472457", "SAVE", Audio472457_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "five.playlist"));
        // CANCEL comes after a successful save; the LOAD and EXPAND sent later are both reported
        // cancelled.
        start(intent("Audio472457", "CANCEL", Audio472457_PlaylistManager.class));

        start(Audio472457_PlaylistManager.createLoadIntent(app, "five.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio472457_PlaylistManager.readStatus(runner.app));
        assertEquals("CANCELLED_LOADING", broadcast("Audio472457", "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcast("Audio472457", "PLAYLIST_LOADED"));

        start(intent("Audio472457", "EXPAND", Audio472457_PlaylistManager.class));
        // get(0) is the first broadcast after the EXPAND intent, whatever its name.
        assertEquals("CANCELLED_EXPANDING", runner.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcast("Audio472457", "PLAYLIST_EXPANDED"));
    }

    @Test
    public void statusHelpersAnswerFromTheStoredStatus() {
        // With nothing stored the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio471013_PlaylistManager.getStatus(runner.app));
        // Writes the status straight into the screen's preferences with commit, so the helpers
        // read it at once.
        app.getSharedPreferences("com.nordeto.blackpinkmusicalbum.Audio471013.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts for isExpanding, isLoadingOrExpanding and isSavingOrExpanding.
        assertTrue(Audio471013_PlaylistManager.isExpanding(runner.app));
        assertTrue(Audio471013_PlaylistManager.isLoadingOrExpanding(runner.app));
        assertTrue(Audio471013_PlaylistManager.isSavingOrExpanding(runner.app));

        app.getSharedPreferences("com.nordeto.blackpinkmusicalbum.Audio472461.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        // LOADING counts for isLoading only.
        assertTrue(Audio472461_PlaylistManager.isLoading(runner.app));
        assertFalse(Audio472461_PlaylistManager.isSaving(runner.app));
        assertFalse(Audio472461_PlaylistManager.isExpanding(runner.app));

        app.getSharedPreferences("com.nordeto.blackpinkmusicalbum.Audio472452.PlaylistManager", 0).edit().putString("STATUS", "SAVING").commit();
        // SAVING counts for isSavingOrExpanding but not for isLoadingOrExpanding.
        assertTrue(Audio472452_PlaylistManager.isSavingOrExpanding(runner.app));
        assertFalse(Audio472452_PlaylistManager.isLoadingOrExpanding(runner.app));
    }
}
