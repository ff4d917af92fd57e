/*
 * Takes a looked-up TrackInfo, closes dialog 3, fills the owner's track-info fields and then shows
 * dialog 2. The title and description always come from the AudioItem; a null TrackInfo leaves
 * artist, album and year empty.
 */
package com.mivorio.dev130378.app158042;

final class TrackInfoLoadListener implements TrackInfoListener {
    TrackInfoLoadListener(Radio6028 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path, and the scroll position is reset to 0.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackItem = null;
        owner.showDialog(2);
    }

    private final Radio6028 owner;
    private final AudioItem item;
}
