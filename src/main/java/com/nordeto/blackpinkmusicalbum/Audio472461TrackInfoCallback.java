/*
 * Callback that shows looked-up track info for an audio item: it closes dialog 3 and clears the
 * pending request. Artist, album and genre come from the info, and title and description come from
 * the item, before dialog 2 is shown.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472461TrackInfoCallback implements InfoCallback {

    final Audio472461 activity;

    final AudioItem audioItem;

    Audio472461TrackInfoCallback(Audio472461 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio472461.clearPendingRequest(activity);
        activity.infoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audio472461.applyTrackDetails(activity);
        activity.trackInfoShown = true;
        Audio472461.refreshControls(activity);
        activity.showDialog(2);
    }
}
