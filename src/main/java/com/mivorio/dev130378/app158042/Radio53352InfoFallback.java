/*
 * Shows dialog 2 of Radio53352 with only the item's own title and description, after removing
 * dialog 3 and clearing pendingTask.
 */
package com.mivorio.dev130378.app158042;

final class Radio53352InfoFallback implements Runnable {
	final Radio53352 radio;
	final AudioItem item;

	Radio53352InfoFallback(Radio53352 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
			radio.removeDialog(3);
			radio.pendingTask = null;
			// pendingItem is cleared here before the fields are set, unlike
			// Radio53352TrackInfoListener, which clears it last.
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
