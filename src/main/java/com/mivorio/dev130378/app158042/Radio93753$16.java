package com.mivorio.dev130378.app158042;

// Callback that shows the track info dialog once track info arrives.
final class Radio93753$16 implements TrackInfoCallback {
	final Radio93753 this$0;
	final AudioItem track;

	Radio93753$16(Radio93753 radio93753, AudioItem audioitem) {
		this$0 = radio93753;
		track = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.resetPickedTrack();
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
		// All fields are assigned before prepareTrackInfoDialog and showDialog(2) run.
		this$0.prepareTrackInfoDialog();
		this$0.showingTrackInfo = true;
		this$0.recordShowDialogCall();
		this$0.showDialog(2);
	}
}
