package com.mivorio.dev130378.app158042;

// Callback that shows the track info dialog once track info arrives.
final class Radio93753TrackInfoListener implements TrackInfoListener {
	final Radio93753 radio;
	final AudioItem track;

	Radio93753TrackInfoListener(Radio93753 radio93753, AudioItem audioItem) {
		radio = radio93753;
		track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.trackInfoTitle = track.title;
		// A null result clears artist, album and year, so values from an earlier track don't show
		// in the dialog.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, even when track info arrived.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		// All fields are assigned before the scroll position is reset and showDialog(2) runs.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
