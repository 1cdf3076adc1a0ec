/*
 * Ties the shared album screen to album 472461 through Audio472461_PlaylistManager's
 * getActionPrefix and its current playlist. The listener, info callback and timeout runnable made
 * for each tap are given this screen and the item, and getTrackDetails builds dialog 2's text from
 * the info fields below.
 */
package com.nordeto.blackpinkmusicalbum;

import android.content.Intent;

/**
 * The album screen of album 472461, with its track fields and its own PlaylistManager.
 */
public class Audio472461 extends AlbumActivity {
    String downloadError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Named as shown, and separate from the pending-request state that AlbumActivity keeps.
     */
    boolean trackInfoShown;

    @Override
    String getActionPrefix() {
        return Audio472461_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] getAlbumArrays() {
        // The ids are sent by position, 0 to 3, as files, titles, descriptions and track types.
        return new int[] {R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types};
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio472461DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472461TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTimeoutRunnable(AudioItem item) {
        return new Audio472461DialogRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio472461ToastRunnable(this);
    }

    @Override
    String getTrackDetails() {
        // Null and empty fields are skipped, so dialog 2 shows only the lines that carry text.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
