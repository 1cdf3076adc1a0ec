/*
 * Runnable that fills an Audio472459 activity's track-info fields from one AudioItem and shows
 * dialog 2, after removing dialog 3.
 */
package com.nordeto.blackpinkmusicalbum;

final class Audio472459DialogRunnable implements Runnable
{
    final Audio472459 activity;
    final AudioItem item;

    Audio472459DialogRunnable(final Audio472459 audio, final AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio472459.clearPendingRequest(activity);
        Audio472459.refreshControls(activity);
        activity.infoTitle = item.title;
        // Only title and path come from the item here, so the other info fields are blanked rather
        // than kept from an earlier track.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        Audio472459.applyTrackDetails(activity);
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
