/*
 * Reports the player type; getPlayerType ignores its context and always returns STREAM.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
