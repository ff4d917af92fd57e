package com.mivorio.dev130378.app158042;

/**
 * One record of the audio cache: the state of a stream or track URL, whether its file is
 * downloaded, the local file name and the stored playback position.
 */
public class CacheItem {

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean downloaded;
    int progress;

    public static CacheItem empty() {

        return new CacheItem();

    }

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

}
