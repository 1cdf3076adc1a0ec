/*
 * Ties the shared album screen to album 472455, with its playlist kept by
 * Audio472455_PlaylistManager under getCurrentPlaylist and setCurrentPlaylist. A tap creates this
 * album's download listener, info callback and timeout runnable, which are given this screen and
 * the tapped item, and getTrackDetails turns the fields below into dialog 2's text.
 */
package com.nordeto.blackpinkmusicalbum;

import android.content.Intent;

/**
 * The album screen of album 472455, with its track fields and its own PlaylistManager.
 */
public class Audio472455 extends AlbumActivity {
    String lastError;
    String artist;
    String album;
    String year;
    String genre;
    String albumArt;
    /**
     * Stays an int, so lines always receives a non-null value and never drops it.
     */
    int track;
    boolean trackInfoShown;

    @Override
    String getActionPrefix() {
        return Audio472455_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getAlbumArrays() {
        return new int[] {R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types};
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio472455DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472455TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTimeoutRunnable(AudioItem item) {
        return new Audio472455DialogRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio472455ToastRunnable(this);
    }

    @Override
    String getTrackDetails() {
        // No title is among these values. The boxed track number always prints, so with every
        // string empty and track 0 the dialog reads just "0".
        return lines(artist, album, year, genre, albumArt, track);
    }
}
