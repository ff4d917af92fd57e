package com.mivorio.dev130378.app158042;

final class Radio6732InfoFallback
implements Runnable {
    final Radio6732 radio;
    final AudioItem item;

    Radio6732InfoFallback(Radio6732 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio6732.access$5400(this.radio);
        Radio6732.access$5600(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio6732.access$5200(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
