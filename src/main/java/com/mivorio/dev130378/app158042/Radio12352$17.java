package com.mivorio.dev130378.app158042;

final class Radio12352$17 implements Runnable {

	final Radio12352 radio;
	final AudioItem item;
	Radio12352$17(Radio12352 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	Radio12352.access$5400(radio);
    	Radio12352.access$5600(radio);
    	// Same fields as the listener path, but artist, album and year are always blank because no
    	// track info is available here.
    	radio.trackInfoTitle = this.item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = this.item.description;
    	Radio12352.access$5200(radio);
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }

}
