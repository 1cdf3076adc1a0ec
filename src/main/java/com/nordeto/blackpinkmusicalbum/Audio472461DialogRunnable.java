/*
 * Runnable that shows an item's details without looked-up track info: it closes dialog 3, clears
 * the pending request, takes title and description from the audio item, blanks the other fields,
 * and shows dialog 2.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472461DialogRunnable implements Runnable {

    final Audio472461 activity;

    final AudioItem audioItem;

    Audio472461DialogRunnable(Audio472461 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio472461.clearPendingRequest(activity);
        Audio472461.refreshControls(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        Audio472461.applyTrackDetails(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
