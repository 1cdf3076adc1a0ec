package com.nordeto.blackpinkmusicalbum;

/**
 * Keeps the playlist that the app now plays from, as the playlist services hand it on.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
