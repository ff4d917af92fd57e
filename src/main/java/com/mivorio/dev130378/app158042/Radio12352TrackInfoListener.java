/*
 * Turns a finished track info lookup for one item into the activity's dialog 2. It closes dialog 3
 * and clears the task, then fills the fields from the item and the lookup, and finally shows the
 * dialog.
 */
package com.mivorio.dev130378.app158042;

final class Radio12352TrackInfoListener implements TrackInfoListener {

    final Radio12352 radio;
    final AudioItem item;

    Radio12352TrackInfoListener(Radio12352 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from the previous lookup never
        // show.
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

        radio.trackInfoScrollY = 0;
        // Set before showDialog so the flag is already true when dialog 2 is created.
        radio.showingTrackInfo = true;
        // gettingTrackInfo is cleared last, just before the dialog is shown.
        radio.gettingTrackInfo = null;
        radio.showDialog(2);
    }

}
