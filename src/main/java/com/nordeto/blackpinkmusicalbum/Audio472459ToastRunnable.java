/*
 * On a fetch that returns no file, handleFetchResult ends the request and refreshes the list, then
 * runs this on the main thread, which drops dialog 3 and shows a long toast.
 */
package com.nordeto.blackpinkmusicalbum;

import android.widget.Toast;

final class Audio472459ToastRunnable implements Runnable
{
    final Audio472459 activity;

    Audio472459ToastRunnable(final Audio472459 audio)
    {
        activity = audio;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
