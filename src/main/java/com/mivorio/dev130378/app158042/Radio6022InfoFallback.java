package com.mivorio.dev130378.app158042;

final class Radio6022InfoFallback implements Runnable {
	final Radio6022 radio;
	final AudioItem item;

	Radio6022InfoFallback(Radio6022 a0, AudioItem a1) {
		super();
		radio = a0;
		item = a1;
	}

	@Override
	public final void run() {
		// Same sequence as the track-info listener but with no track data. The pending item
		// here is cleared before the fields are filled.
		radio.removeDialog(3);
		radio.pendingTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
