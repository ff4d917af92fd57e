/*
 * Shows the result of a track-info lookup for one item in dialog 2 of Radio6020. The title and
 * description always come from the item. Artist, album and year come from the result when it is
 * present, and shoutcast is set to empty. pendingTask and pendingTrackItem are both cleared on
 * this path.
 */
package com.mivorio.dev130378.app158042;

final class Radio6020TrackInfoListener implements TrackInfoListener {
    final Radio6020 radio;
    final AudioItem item;

    Radio6020TrackInfoListener(Radio6020 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onTrackInfo( TrackInfo trackInfo ) {
        // Dialog 3 is removed before dialog 2 is shown. The fields are filled before
        // the scroll position is reset.
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = this.item.title;
        // A null result is handled by setting empty strings, so the dialog never shows the
        // previous track's artist, album or year.
        if ( trackInfo != null ) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingTrackItem is cleared after the fields, while Radio6020InfoFallback clears it
        // first.
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
