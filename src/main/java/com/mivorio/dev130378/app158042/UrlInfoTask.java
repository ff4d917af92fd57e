/*
 * Opens a remote audio URL with MediaMetadataRetriever on a background thread and reads its tags.
 * The listener gets them, or null on failure, on the main thread.
 */
package com.mivorio.dev130378.app158042;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public UrlInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is used for network sources; the map is empty, so no
            // extra headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
