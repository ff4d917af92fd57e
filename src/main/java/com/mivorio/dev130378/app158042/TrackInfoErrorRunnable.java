/*
 * Closes the fetching dialog of the given Radio14627 and shows a long toast reporting that track
 * info is unavailable.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Radio14627 radio;
	
	TrackInfoErrorRunnable(Radio14627 radio) {
		this.radio = radio;
	}
	
	
	@Override
	public void run() {
		radio.removeDialog(3); //fetching dialog
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
