/*
 * Removes dialog 3 from the radio and shows a long toast saying that track info could not be
 * retrieved.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio31993 radio;

	TrackInfoErrorRunnable(Radio31993 parent) {
		radio = parent;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
