/*
 * Drives the album screens end to end under Robolectric, opening each one through
 * AlbumLauncher.open with a runner made fresh for every test. serve starts a TrackServer at the
 * address in the track_server string and keeps it in a field, so tearDown closes it after each
 * test. titles reads the rows, and tap taps a row and checks that progress dialog 3 is up and the
 * list is disabled. shownDetails reads the message of details dialog 2 once the progress dialog is
 * gone. The tests cover building then loading the track list, details from the item and its tags,
 * failed fetches, the timeout and the cover's size.
 */
package com.nordeto.blackpinkmusicalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The six album screens, opened from their launcher entries, with track files served at the
 * track_server setting's address.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreensTest {
    /**
     * Made fresh in setUp; runner.app supplies the strings and preferences the tests read.
     */
    private ServiceRunner runner;
    /**
     * Null until a test calls serve, and only the last server served is kept for tearDown to
     * close.
     */
    private TrackServer server;

    @Before
    public void setUp() throws Exception {
        runner = new ServiceRunner();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    /**
     * One path and body per server, typed audio/mpeg. Returns the server so a test can chain hold
     * or read accepted.
     */
    private TrackServer serve(String path, byte[] file) throws Exception {
        server = new TrackServer(runner.app.getString(R.string.track_server)).serve(path, "audio/mpeg", file);
        return server;
    }

    /**
     * Reads the rows from the adapter rather than from the laid-out views, and casts each item to
     * String.
     */
    private static List<String> titles(AlbumActivity screen) {
        ListView list = screen.findViewById(R.id.tracks);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add((String) list.getAdapter().getItem(i));
        }
        return titles;
    }

    /**
     * Asserts the state right after the tap, before the runner does any work: the progress dialog
     * is already shown and the list is disabled. Later tests check that the list is enabled again.
     */
    private void tap(AlbumActivity screen, int position) {
        ListView list = screen.findViewById(R.id.tracks);
        list.performItemClick(null, position, 0);
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        assertFalse(list.isEnabled());
    }

    /**
     * Requires the progress dialog to be gone and dialog 2 to be the last one shown. A toast-only
     * outcome therefore fails here instead of returning an older message.
     */
    private static String shownDetails(AlbumActivity screen) {
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        return shadowOf((AlertDialog) shadowOf(screen).getDialogById(2)).getMessage().toString();
    }

    @Test
    public void eachAlbumBuildsItsTrackListOnTheFirstRunAndLoadsItAfter() throws Exception {
        // Each screen is opened twice with the same runner and preferences: the first open ends
        // SAVED and the second FRESH.
        for (String screen : new String[] {"Audio471013", "Audio472452", "Audio472455", "Audio472457", "Audio472459", "Audio472461"}) {
            AlbumActivity first = AlbumLauncher.open(runner, screen);
            // The title is "Album " plus the name without its first five characters; for example,
            // "Audio472452" gives "Album 472452".
            assertEquals("Album " + screen.substring(5), first.getTitle());
            assertEquals(List.of("Track 1", "Track 2", "Track 3"), titles(first));
            // Each screen keeps its status in its own preferences file, named after the screen, so
            // the loop's screens don't see each other's status.
            String prefs = "com.nordeto.blackpinkmusicalbum." + screen + ".PlaylistManager";
            assertEquals("SAVED", runner.app.getSharedPreferences(prefs, 0).getString("STATUS", null));
            assertEquals(3, AudioService.playlist.tracks.size());

            // Clearing the screen's playlist before reopening makes the second open end FRESH
            // instead of SAVED.
            first.setPlaylist(null);
            AlbumActivity next = AlbumLauncher.open(runner, screen);
            assertEquals(List.of("Track 1", "Track 2", "Track 3"), titles(next));
            assertEquals("FRESH", runner.app.getSharedPreferences(prefs, 0).getString("STATUS", null));
        }
    }

    @Test
    public void aTappedTrackShowsTheItemsAndItsTagsDetails() throws Exception {
        // Only track1 of album 472455 is served. Its tag artist differs from the item's, so the
        // details show which source each line came from.
        serve("/472455/track1.mp3", TrackServer.mp3("Tag Artist", "Tag Album", "Pop", "2019"));
        Audio472455 screen = (Audio472455) AlbumLauncher.open(runner, "Audio472455");
        tap(screen, 0);
        // Blocks until the screen's trackInfoShown flag turns true, so the dialog checks in
        // shownDetails see the result.
        runner.await(() -> screen.trackInfoShown);

        // Artist and track come from the item, album, year and genre from the file's tags.
        assertEquals("Album Artist\nTag Album\n2019\nPop\n1", shownDetails(screen));
        assertEquals("audio/mpeg", server.accepted.get(0));
        // The list is enabled again once the details are shown.
        assertTrue(((ListView) screen.findViewById(R.id.tracks)).isEnabled());
    }

    @Test
    public void aFileWithoutTagsShowsTheItemsDetailsAlone() throws Exception {
        // All four tags are null, so only the item's title and url are shown.
        serve("/472457/track2.mp3", TrackServer.mp3(null, null, null, null));
        Audio472457 screen = (Audio472457) AlbumLauncher.open(runner, "Audio472457");
        tap(screen, 1);
        runner.await(() -> screen.infoLoaded);

        assertEquals("Track 2\n472457/track2.mp3", shownDetails(screen));
        // After a tagless file the artist is an empty string, not null.
        assertEquals("", screen.artist);
    }

    @Test
    public void aTrackThatCantBeFetchedToastsAndKeepsTheMessage() throws Exception {
        // The server answers only /elsewhere.mp3, so the tapped track's path gets a 404.
        serve("/elsewhere.mp3", new byte[1]);
        Audio471013 missing = (Audio471013) AlbumLauncher.open(runner, "Audio471013");
        tap(missing, 0);
        // In both failure cases, the end of the attempt is marked by the progress dialog going
        // away.
        runner.await(() -> shadowOf(missing).getDialogById(3) == null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(missing.downloadError.startsWith("HTTP 404"));
        // trackInfoReady stays false after a failed fetch.
        assertFalse(missing.trackInfoReady);
        // Closing the server before the second screen leaves nothing listening at the address, so
        // that fetch fails to connect.
        server.close();

        // Nothing listening.
        ShadowToast.reset();
        Audio472461 unreachable = (Audio472461) AlbumLauncher.open(runner, "Audio472461");
        tap(unreachable, 0);
        runner.await(() -> shadowOf(unreachable).getDialogById(3) == null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertTrue(unreachable.downloadError.contains("ConnectException"));
        assertTrue(((ListView) unreachable.findViewById(R.id.tracks)).isEnabled());
    }

    @Test
    public void noAnswerInTimeShowsTheItemsOwnDetailsOnce() throws Exception {
        // The answer for track3 is held until release is called below, so the screen's timeout
        // runs out first.
        serve("/472459/track3.mp3", TrackServer.mp3("Tag Artist", "Tag Album", "Pop", "2019")).hold("/472459/track3.mp3");
        Audio472459 screen = (Audio472459) AlbumLauncher.open(runner, "Audio472459");
        tap(screen, 2);
        // Waiting until the server has accepted the request means the screen is waiting on it when
        // the looper is advanced.
        runner.await(() -> server.accepted.size() == 1);
        // Moves the main looper's clock forward by exactly the timeout, so the delayed callback
        // runs without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AlbumActivity.TRACK_INFO_TIMEOUT_MILLIS));

        assertEquals("Track 3", shownDetails(screen));
        assertTrue(screen.infoDialogShown);
        // The late file changes nothing.
        server.release();
        // Real time lets the late answer arrive, and idling delivers it. The checks then show that
        // neither the info fields nor the toasts changed.
        Thread.sleep(300);
        runner.idle();
        assertEquals("", screen.infoArtist);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void theCoverKeepsItsImagesAspectRatioWithinTheAlbumsCap() throws Exception {
        AlbumActivity screen = AlbumLauncher.open(runner, "Audio472452");
        View album = screen.findViewById(R.id.album);
        View cover = screen.findViewById(R.id.cover);
        // Two passes, as in AlbumLauncher, so the cap uses the album view's size from the first
        // pass.
        for (int pass = 0; pass < 2; pass++) {
            cover.requestLayout();
            album.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        }
        // 300 x 200 image, 600 wide, at most 0.4 x 800 high.
        assertEquals(480, cover.getMeasuredWidth());
        // The cap is 0.4 x 800 = 320 high. At the image's 3:2 ratio that allows 320 x 300 / 200 =
        // 480 wide, less than the 600 offered, so height binds.
        assertEquals(320, cover.getMeasuredHeight());
        // The drawable is set, so the size comes from a real image rather than from the sizeless
        // fallback.
        assertNotNull(((android.widget.ImageView) cover).getDrawable());
    }
}
