/*
 * Callback that takes looked-up TrackInfo for one AudioItem, fills the activity's info fields from
 * it and the item, then shows dialog 2 after removing dialog 3.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472459TrackInfoCallback implements InfoCallback
{
    final Audio472459 activity;
    final AudioItem item;

    Audio472459TrackInfoCallback(final Audio472459 audio, final AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Audio472459.clearPendingRequest(activity);
        activity.infoTitle = item.title;
        // A null TrackInfo still leads to the dialog being shown, with artist, album and genre
        // blank.
        if (trackInfo != null)
        {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        }
        else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audio472459.applyTrackDetails(activity);
        activity.infoDialogShown = true;
        // Unlike Audio472459DialogRunnable, controls are refreshed after the fields are applied
        // rather than before.
        Audio472459.refreshControls(activity);
        activity.showDialog(2);
    }
}
