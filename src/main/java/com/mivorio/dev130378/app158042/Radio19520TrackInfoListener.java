/*
 * Takes the result of a track-info lookup for one audio item and shows it in dialog 2 of
 * Radio19520. Dialog 3 is removed and trackInfoTask cleared first. The title and description
 * always come from the item, while artist, album and year come from the result.
 */
package com.mivorio.dev130378.app158042;

final class Radio19520TrackInfoListener implements TrackInfoListener {
    final Radio19520 radio;
    final AudioItem audioItem;

    Radio19520TrackInfoListener(Radio19520 radio, AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = audioItem.title;
        // A null result is treated as no data: the three fields become empty strings.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        // pendingTrack is cleared only after every field is set, just before dialog 2;
        // Radio19520InfoFallback clears it before filling them.
        radio.pendingTrack = null;
        radio.showDialog(2);
    }
}
