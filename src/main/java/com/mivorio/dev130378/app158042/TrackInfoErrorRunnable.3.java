/*
 * Closes dialog 3 on the owning Radio6028 and then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Radio6028 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast toast = Toast.makeText(owner,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    private final Radio6028 owner;
}
