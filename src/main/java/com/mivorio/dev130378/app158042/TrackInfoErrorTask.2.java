/*
 * Runnable that closes track info progress dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	
	TrackInfoErrorTask(Radio6030 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// 3: track info progress dialog
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Radio6030 radio;

}
