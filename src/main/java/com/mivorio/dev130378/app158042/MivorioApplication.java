package com.mivorio.dev130378.app158042;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for the helpers that take none (NetworkState, AudioCacheMap).
 */
public class MivorioApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
