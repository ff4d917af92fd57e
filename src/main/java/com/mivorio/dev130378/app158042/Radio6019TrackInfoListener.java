package com.mivorio.dev130378.app158042;

final class Radio6019TrackInfoListener implements TrackInfoListener {

    final Radio6019 owner;

    final AudioItem item;

    Radio6019TrackInfoListener(Radio6019 radio6019, AudioItem li) {
        owner = radio6019;
        item = li;
    }

    /**
     * Title and description always come from the item. When the info is null, artist, album and
     * year are set to empty strings rather than null. Dialog 3 is removed and the task cleared
     * before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo globalTrackInfo) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (globalTrackInfo != null) {
            owner.trackInfoArtist = globalTrackInfo.artist;
            owner.trackInfoAlbum = globalTrackInfo.album;
            owner.trackInfoYear = globalTrackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrack = null;
        owner.showDialog(2);
    }
}
