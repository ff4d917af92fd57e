package com.mivorio.dev130378.app158042;

final class Radio93754TrackInfoListener implements TrackInfoListener {

	Radio93754TrackInfoListener(Radio93754 outer, AudioItem item) {
		this.radio = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		radio.metadataTask = null;
		// Set artist,title and album info
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			// Null info gives empty strings, not nulls, for artist, album and year.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
	}

	final Radio93754 radio;
	final AudioItem item;
}
