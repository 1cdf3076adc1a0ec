/*
 * Ties the shared album screen to album 472452 through the static prefix, getLoadedPlaylist and
 * setLoadedPlaylist of Audio472452_PlaylistManager. A tap creates a listener, callback and timeout
 * runnable of this album, and these write the track fields that getTrackDetails passes to dialog
 * 2.
 */
package com.nordeto.blackpinkmusicalbum;

import android.content.Intent;

/**
 * The album screen of album 472452, with its track fields and its own PlaylistManager.
 */
public class Audio472452 extends AlbumActivity {
    String downloadError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Set to true by the info callback and the timeout runnable, right before dialog 2 opens.
     */
    boolean trackInfoReady;

    @Override
    String getActionPrefix() {
        return Audio472452_PlaylistManager.getPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        // expandAlbum calls this with a new, empty Playlist before it asks the service to fill it
        // from the arrays below.
        Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] getAlbumArrays() {
        // The order is fixed, because expandAlbum sends index 0 as files, 1 as titles, 2 as
        // descriptions and 3 as track types.
        return new int[] {R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types};
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio472452DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472452TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTimeoutRunnable(AudioItem item) {
        return new Audio472452DialogRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio472452ToastRunnable(this);
    }

    @Override
    String getTrackDetails() {
        // Fields that are null or empty are left out, so with no tags and no comment the text is
        // the title and the description, a line each.
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
    }
}
