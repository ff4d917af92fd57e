/*
 * Removes dialog 3 of Radio6020, then shows a long toast with the unable_to_get_track_info string,
 * using the radio as the Context.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio6020ToastRunnable implements Runnable {
    final Radio6020 radio;

    Radio6020ToastRunnable(Radio6020 radio) {
        this.radio = radio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
