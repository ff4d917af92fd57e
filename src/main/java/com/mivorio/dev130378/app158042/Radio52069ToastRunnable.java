package com.mivorio.dev130378.app158042;

import android.widget.Toast;

//
//	Radio52069ToastRunnable.java
//
//	callback to display an error message when the track info could not be retrieved
//
final class Radio52069ToastRunnable implements Runnable
{
	Radio52069ToastRunnable(Radio52069 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before the long toast is shown.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio52069 radio;
}
