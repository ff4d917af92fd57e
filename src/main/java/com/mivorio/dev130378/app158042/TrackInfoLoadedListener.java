package com.mivorio.dev130378.app158042;

/**
 * Shows the track info dialog once the track info has been retrieved.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Radio53478 owner;
    final AudioItem item;
    TrackInfoLoadedListener(Radio53478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Assumes the loading dialog 3 is showing. It is removed before dialog 2 is shown.
     */
    @Override
    public void onTrackInfo(TrackInfo info) {
        // Remove the loading dialog.
        owner.removeDialog(3);

        // Clear the flag that we're getting track info.
        owner.trackInfoTask = null;

        // Update the track info fields.
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, whether or not info is present.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are assigned before trackInfoScrollY is reset and showDialog is called.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingInfoItem = null;
        owner.showDialog(2);
    }
}
