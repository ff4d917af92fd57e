package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio93754ToastRunnable implements Runnable {

	Radio93754ToastRunnable(Radio93754 outer) {
		this.radio = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of track info.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio93754 radio;
}
