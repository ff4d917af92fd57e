package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio12352ToastRunnable implements Runnable {

    final Radio12352 radio;

    Radio12352ToastRunnable(Radio12352 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind
        // the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
