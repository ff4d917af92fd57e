/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable
{
    private final Radio31978 owner;
    
    TrackInfoErrorToast(Radio31978 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void run()
    {
        owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
    }
}
