package com.mivorio.dev130378.app158042;

/**
 * Shows the track dialog with only the item's own title and description. It follows the same steps
 * as TrackInfoLoadedListener with null info.
 */
final class EmptyTrackInfoTask implements Runnable {
    final Radio53478 owner;
    final AudioItem item;
    EmptyTrackInfoTask(Radio53478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Remove the loading dialog.
        owner.removeDialog(3);
        // Clear the flag that we're getting track info.
        owner.trackInfoTask = null;
        // Unlike TrackInfoLoadedListener, this clears the pending item before the fields are set.
        owner.pendingInfoItem = null;
        // Update the track info fields.
        owner.trackInfoTitle = item.title;
        // Blanked so values from an earlier track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
