package com.mivorio.dev130378.app158042;

final class Radio93754InfoFallback implements Runnable {

	Radio93754InfoFallback(Radio93754 outer, AudioItem item) {
		this.radio = outer;
		this.item = item;  
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Fills only the item's own title and description. Artist, album, year and Shoutcast are
		// always empty here.
		radio.metadataTask = null;
		radio.trackInfoItem = null;
		// Set artist, title and album info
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

	final Radio93754 radio;
	final AudioItem item;
}
