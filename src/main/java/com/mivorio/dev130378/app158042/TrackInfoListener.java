package com.mivorio.dev130378.app158042;

/**
 * Receives the tags read by MetadataLoader or UrlInfoTask; null means the tags could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
