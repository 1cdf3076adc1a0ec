/*
 * Ties the shared album screen to album 472459 through the prefix, getLoadedPlaylist and
 * setLoadedPlaylist of Audio472459_PlaylistManager. A tap creates a listener, info callback and
 * timeout runnable of this album for the item, which set the info fields that getTrackDetails
 * joins for dialog 2.
 */
package com.nordeto.blackpinkmusicalbum;

import android.content.Intent;

/**
 * The album screen of album 472459, with its track fields and its own PlaylistManager.
 */
public class Audio472459 extends AlbumActivity {
    /**
     * Audio472459DownloadListener sets this only for error codes -3 and -1.
     */
    String lastError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Takes item.path, which handleFetchResult sets to the cached file only when a file came back.
     * For example, the url "a/b.mp3" gives the cache file "a_b.mp3".
     */
    String infoPath;
    boolean infoDialogShown;

    @Override
    String getActionPrefix() {
        return Audio472459_PlaylistManager.getActionPrefix();
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] getAlbumArrays() {
        // expandAlbum reads these by index: 0 files, 1 titles, 2 descriptions, 3 track types.
        return new int[] {R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types};
    }

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new Audio472459DownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472459TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTimeoutRunnable(AudioItem item) {
        return new Audio472459DialogRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audio472459ToastRunnable(this);
    }

    @Override
    String getTrackDetails() {
        // Each non-empty value gets a line of its own, joined by "\n". On the timeout path only
        // the title and, if set, the path remain.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }
}
