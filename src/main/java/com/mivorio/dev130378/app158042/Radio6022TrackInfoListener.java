package com.mivorio.dev130378.app158042;

final class Radio6022TrackInfoListener implements TrackInfoListener {
	final Radio6022 radio;
	final AudioItem item;
	Radio6022TrackInfoListener(Radio6022 a0, AudioItem a1) {
		super();
		radio = a0;
		item = a1;
	}

	@Override
	public final void onTrackInfo(TrackInfo t) {
		// Dialog 3 is removed first, and dialog 2 is shown only after every trackInfo field and
		// the scroll position have been set.
		radio.removeDialog(3);
		radio.pendingTask = null;
		// Populate the track info
		radio.trackInfoTitle = item.title;
		// The track info may be missing
		if (t != null) {
			radio.trackInfoArtist = t.artist;
			radio.trackInfoAlbum = t.album;
			radio.trackInfoYear = t.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		// Display the track info
		radio.showDialog(2);
	}
}
