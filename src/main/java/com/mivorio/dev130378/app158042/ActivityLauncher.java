/*
 * Starts the given intent from the given activity, adding nothing to the intent.
 */
package com.mivorio.dev130378.app158042;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
