package com.mivorio.dev130378.app158042;

final class Radio12352$16 implements TrackInfoListener {

    final Radio12352 radio;
    final AudioItem item;

    Radio12352$16(Radio12352 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio12352.access$5400(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio12352.access$5200(radio);
        // Set before showDialog so the flag is already true when dialog 2 is created.
        radio.showingTrackInfo = true;
        Radio12352.access$5600(radio);
        radio.showDialog(2);
    }

}
