package com.mivorio.dev130378.app158042;

/**
 * Fills the track info fields from the current AudioItem and the loaded TrackInfo, then shows the track info dialog.
 */
final class TrackInfoLoadListener implements TrackInfoListener {
	final AudioItem item;

	final Radio31993 radio;

	TrackInfoLoadListener(Radio31993 parent, AudioItem item) {
		radio = parent;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year blank, and the title and description come
		// from the item.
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
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfo();
		// Set before refreshTrackInfoMenu so the menu sees the flag.
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoMenu();
		radio.showDialog(2);
	}

}
