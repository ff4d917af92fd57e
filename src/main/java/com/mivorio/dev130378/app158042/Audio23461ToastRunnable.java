/*
 * Removes dialog 3 of an Audio23461 screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Audio23461ToastRunnable implements Runnable
	{
	final Audio23461 outer;
	Audio23461ToastRunnable(Audio23461 audio)
		{
		outer = audio;
		}

	@Override
	public final void run()
		{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
