/*
 * Runnable that removes dialog 3 from the activity, then shows a long toast that the track info
 * could not be fetched.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio12350ToastRunnable implements Runnable {
	final Radio12350 radio;
	
	Radio12350ToastRunnable(Radio12350 radio12350) {
		radio = radio12350;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
