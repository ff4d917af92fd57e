package com.mivorio.dev130378.app158042;

/**
 * Shows dialog 2 with only the item's own title and description. Unlike the listener path,
 * the pending track is cleared before the fields are filled.
 */
final class Radio19520InfoFallback implements Runnable {
    final Radio19520 radio;
    final AudioItem audioItem;

    Radio19520InfoFallback(Radio19520 radio, AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
