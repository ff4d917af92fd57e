package com.mivorio.dev130378.app158042;

final class Radio6732TrackInfoListener
implements TrackInfoCallback {
    final Radio6732 radio;
    final AudioItem item;

    Radio6732TrackInfoListener(Radio6732 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.radio.removeDialog(3);
        Radio6732.access$5400(this.radio);
        // Title and description always come from the audio item, not from trackInfo.
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoYear = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoArtist = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio6732.access$5200(this.radio);
        this.radio.showingTrackInfo = true;
        Radio6732.access$5600(this.radio);
        this.radio.showDialog(2);
    }
}
