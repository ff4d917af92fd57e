package com.mivorio.dev130378.app158042;

/**
 * The figures of a SHOUTcast v1 status page (/7.html), whose body reads
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    String songTitle = "";

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one instance that stands for "no info"; callers compare with it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
