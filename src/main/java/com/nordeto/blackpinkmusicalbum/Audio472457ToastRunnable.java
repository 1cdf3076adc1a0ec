package com.nordeto.blackpinkmusicalbum;

import android.widget.Toast;

final class Audio472457ToastRunnable
	implements Runnable
{

	final Audio472457 this$0;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

	Audio472457ToastRunnable(Audio472457 audio472457)
	{
		this$0 = audio472457;
	}
}
