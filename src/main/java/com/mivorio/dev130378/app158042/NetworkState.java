package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and storage state for the audio cache, read through the application context.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isConnected() {

        ConnectivityManager manager = (ConnectivityManager) MivorioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();

    }

    /**
     * True when the app's cache folder exists (or can be made) and can be written.
     */
    public static boolean isStorageAvailable() {

        File dir = MivorioApplication.context.getCacheDir();
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();

    }

    public static boolean isDownloadAllowed() {

        return isConnected();

    }

}
