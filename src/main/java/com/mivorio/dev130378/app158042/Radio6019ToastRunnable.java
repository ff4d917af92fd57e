/*
 * Removes dialog 3 on its Radio6019 owner, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio6019ToastRunnable implements Runnable {

    final Radio6019 owner;

    Radio6019ToastRunnable(Radio6019 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
