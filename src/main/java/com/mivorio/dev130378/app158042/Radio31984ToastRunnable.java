/*
 * Runnable that removes dialog 3 from its owner activity and then shows a long toast reporting
 * that the track info could not be obtained.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class Radio31984ToastRunnable implements Runnable {
    final Radio31984 owner;

    Radio31984ToastRunnable(final Radio31984 radio31984) {
        this.owner = radio31984;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
