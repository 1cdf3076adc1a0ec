/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.nordeto.blackpinkmusicalbum;

import android.widget.Toast;

final class Audio472461ToastRunnable implements Runnable {

    final Audio472461 activity;

    Audio472461ToastRunnable(Audio472461 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
