/*
 * Runnable that closes dialog 3 on the activity and tells the user with a long toast that the
 * track info is unavailable.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio19520ToastRunnable implements Runnable {
    final Radio19520 radio;

    Radio19520ToastRunnable(Radio19520 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
