package com.mivorio.dev130378.app158042;

import android.widget.Toast;

// Reports that the track info could not be fetched.
final class Radio93753ToastRunnable implements Runnable {
	final Radio93753 radio;

	Radio93753ToastRunnable(Radio93753 radio93753) {
		radio = radio93753;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
