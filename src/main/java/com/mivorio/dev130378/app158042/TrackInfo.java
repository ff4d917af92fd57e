package com.mivorio.dev130378.app158042;

/**
 * The tags of an audio file: title, artist, album and year ("" when a tag is absent).
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
