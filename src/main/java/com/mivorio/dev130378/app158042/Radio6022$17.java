package com.mivorio.dev130378.app158042;

final class Radio6022$17 implements Runnable {
	final Radio6022 radio;
	final AudioItem item;

	Radio6022$17(Radio6022 a0, AudioItem a1) {
		super();
		radio = a0;
		item = a1;
	}

	@Override
	public final void run() {
		// Same sequence as the track-info listener but with no track data. The description scroll
		// here happens before the fields are filled.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.scrollDownDescription();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.formatDisplayText();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
