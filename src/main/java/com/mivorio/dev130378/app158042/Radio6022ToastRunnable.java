/*
 * Removes dialog 3 of Radio6022 and then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio6022ToastRunnable implements Runnable {
	final Radio6022 radio;

	Radio6022ToastRunnable(Radio6022 a0) {
		super();
		radio = a0;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
