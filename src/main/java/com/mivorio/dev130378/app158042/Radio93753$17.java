package com.mivorio.dev130378.app158042;

// Shows the track info dialog without fetched track details.
final class Radio93753$17 implements Runnable {
	final Radio93753 this$0;
	final AudioItem track;

	Radio93753$17(Radio93753 radio93753, AudioItem audioitem) {
		this$0 = radio93753;
		track = audioitem;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown, matching the callback path.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.pendingTrackItem = null;
		this$0.trackInfoTitle = track.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = track.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
