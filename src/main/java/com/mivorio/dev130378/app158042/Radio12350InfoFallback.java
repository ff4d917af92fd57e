/*
 * Shows dialog 2 with only the item's title and description, after closing dialog 3 and clearing
 * the activity's task and pending track.
 */
package com.mivorio.dev130378.app158042;

final class Radio12350InfoFallback implements Runnable {
	final Radio12350 radio;
	final AudioItem audioItem;
	
	Radio12350InfoFallback(Radio12350 radio12350, AudioItem item) {
		radio = radio12350;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrack = null;
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		// The scroll offset is reset to 0 for the new content.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
