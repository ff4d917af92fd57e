package com.mivorio.dev130378.app158042;

final class Radio12350$17 implements Runnable {
	final Radio12350 radio;
	final AudioItem val$audioItem;
	
	Radio12350$17(Radio12350 this0, AudioItem audioitem) {
		radio = this0;
		val$audioItem = audioitem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = val$audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
