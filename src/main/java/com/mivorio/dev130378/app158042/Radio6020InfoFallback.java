package com.mivorio.dev130378.app158042;

final class Radio6020InfoFallback implements Runnable {
    final Radio6020 radio;
    final AudioItem item;

    Radio6020InfoFallback(Radio6020 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void run() {
        // Same display as the TrackInfoListener path but with no looked-up data. Here
        // the pending item is cleared before the fields are filled.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
