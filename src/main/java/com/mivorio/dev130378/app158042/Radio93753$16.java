package com.mivorio.dev130378.app158042;

// Callback that shows the track info dialog once track info arrives.
final class Radio93753$16 implements TrackInfoListener {
	final Radio93753 this$0;
	final AudioItem track;

	Radio93753$16(Radio93753 radio93753, AudioItem audioitem) {
		this$0 = radio93753;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.trackInfoTitle = track.title;
		// A null result clears artist, album and year, so values from an earlier track don't show
		// in the dialog.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared, even when track info arrived.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		// All fields are assigned before the scroll position is reset and showDialog(2) runs.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackItem = null;
		this$0.showDialog(2);
	}
}
