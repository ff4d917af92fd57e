/*
 * Resets the radio's track info to the item's title and description, clears artist, album, year
 * and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app158042;

final class ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;

	final Radio31993 radio;

	ShowTrackInfoRunnable(Radio31993 parent, AudioItem item) {
		radio = parent;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.refreshTrackInfoMenu();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.prepareTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
