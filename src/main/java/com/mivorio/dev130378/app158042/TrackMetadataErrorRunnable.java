/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class TrackMetadataErrorRunnable
	implements Runnable
{
	final Radio93752 radio;

	TrackMetadataErrorRunnable(Radio93752 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
