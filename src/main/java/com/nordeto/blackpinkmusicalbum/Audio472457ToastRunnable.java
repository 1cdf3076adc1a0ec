/*
 * Shows the long "unable to get track info" toast on this screen after handleFetchResult ends a
 * request whose fetch returned no file.
 */
package com.nordeto.blackpinkmusicalbum;

import android.widget.Toast;

final class Audio472457ToastRunnable
	implements Runnable
{

	final Audio472457 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Holds only the screen, since the failure message is the same for every track.
	 */
	Audio472457ToastRunnable(Audio472457 activity)
	{
		this.activity = activity;
	}
}
