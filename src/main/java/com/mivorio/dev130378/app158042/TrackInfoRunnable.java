/*
 * Closes dialog 3, fills the owner's track-info fields from the AudioItem alone and then shows
 * dialog 2. Artist, album, year and shoutcast text are left empty, which matches
 * TrackInfoLoadListener's null-TrackInfo path.
 */
package com.mivorio.dev130378.app158042;

final class TrackInfoRunnable implements Runnable {
    TrackInfoRunnable(Radio6028 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio6028 owner;
    private final AudioItem item;
}
