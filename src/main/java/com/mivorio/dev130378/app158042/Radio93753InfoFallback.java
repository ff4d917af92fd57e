package com.mivorio.dev130378.app158042;

// Shows the track info dialog without fetched track details.
final class Radio93753InfoFallback implements Runnable {
	final Radio93753 radio;
	final AudioItem track;

	Radio93753InfoFallback(Radio93753 radio93753, AudioItem audioItem) {
		radio = radio93753;
		track = audioItem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, matching the callback path.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
