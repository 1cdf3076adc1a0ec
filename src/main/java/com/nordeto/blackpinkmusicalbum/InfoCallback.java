package com.nordeto.blackpinkmusicalbum;

/**
 * Given a fetched track's info, or null when its file has none.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
