/*
 * Shows a track-info dialog for one AudioItem without fetched details. It removes dialog 3, clears
 * the pending task and track, takes the title and description from the item, leaves the other
 * fields empty, then shows dialog 2.
 */
package com.mivorio.dev130378.app158042;

final class Radio6019InfoFallback implements Runnable {

    final Radio6019 owner;

    final AudioItem item;

    Radio6019InfoFallback(Radio6019 radio, AudioItem ai) {
        owner = radio;
        item = ai;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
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
}
