/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev130378.app158042;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio53478 owner;
    TrackInfoErrorTask(Radio53478 owner) {
        this.owner = owner;
    }
    public void run() {
        // Remove the loading dialog.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
};
