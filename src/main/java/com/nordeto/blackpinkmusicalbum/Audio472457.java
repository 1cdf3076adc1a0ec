/*
 * Ties the shared album screen to album 472457 through Audio472457_PlaylistManager's
 * getPackagePrefix and its current playlist. The callback and the timeout runnable made per tap
 * fill the fields below, and getTrackDetails lists them in dialog 2.
 */
package com.nordeto.blackpinkmusicalbum;

import android.content.Intent;

/**
 * The album screen of album 472457, with its track fields and its own PlaylistManager.
 */
public class Audio472457 extends AlbumActivity {
    String downloadError;
    String trackTitle;
    String artist;
    String album;
    String genre;
    String lyrics;
    /**
     * Holds the item's url as it is in the playlist, not the full address resolved against
     * track_server.
     */
    String url;
    /**
     * Set to true just before dialog 2 opens, on both the info path and the timeout path.
     */
    boolean infoLoaded;

    @Override
    String getActionPrefix() {
        return Audio472457_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getAlbumArrays() {
        // Positions 0 to 3 must stay files, titles, descriptions and track types, as expandAlbum
        // sends them.
        return new int[] {R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types};
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio472457DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472457TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTimeoutRunnable(AudioItem item) {
        return new Audio472457DialogRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio472457ToastRunnable(this);
    }

    @Override
    String getTrackDetails() {
        // The callback and the timeout runnable always set lyrics to an empty string, so lines
        // skips that line and the url comes right after genre.
        return lines(trackTitle, artist, album, genre, lyrics, url);
    }
}
