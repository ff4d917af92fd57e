/*
 * Removes dialog 3 of Radio53352 and then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio53352ToastRunnable implements Runnable {
	final Radio53352 radio;

	Radio53352ToastRunnable(Radio53352 owner) {
		radio = owner;
	}

	@Override
	public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
