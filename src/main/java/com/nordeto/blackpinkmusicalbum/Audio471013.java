/*
 * Ties the shared album screen to album 471013. The playlist, the broadcast prefix and the load
 * intents all come from Audio471013_PlaylistManager's static methods, and each tap builds a new
 * listener, info callback and timeout runnable for this screen and the tapped item. Those objects
 * fill the track fields, and getTrackDetails joins them for dialog 2.
 */
package com.nordeto.blackpinkmusicalbum;

import android.content.Intent;

/**
 * The album screen of album 471013, with its track fields and its own PlaylistManager.
 */
public class Audio471013 extends AlbumActivity {
    String downloadError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * The info callback and the timeout runnable set this to true just before they show dialog 2.
     */
    boolean trackInfoReady;

    @Override
    String getActionPrefix() {
        return Audio471013_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio471013_PlaylistManager.getPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    int[] getAlbumArrays() {
        // expandAlbum reads this array by index: 0 is files, 1 titles, 2 descriptions and 3 track
        // types.
        return new int[] {R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types};
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio471013DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio471013TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTimeoutRunnable(AudioItem item) {
        return new Audio471013DialogRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio471013ToastRunnable(this);
    }

    @Override
    String getTrackDetails() {
        // lines skips null and empty fields, so a track with no tags shows only its title and
        // description.
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }
}
