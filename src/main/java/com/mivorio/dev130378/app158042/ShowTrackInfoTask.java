/*
 * Runnable that closes track info progress dialog 3, fills the track info fields of radio from the
 * item with the other fields blank, and opens dialog 2.
 */
package com.mivorio.dev130378.app158042;

final class ShowTrackInfoTask implements Runnable {

	ShowTrackInfoTask(Radio6030 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {					
		// 3: track info progress dialog
		radio.removeDialog(3);
		
		// Both are cleared before the dialog opens, and the scroll position is reset to the top.
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;

		radio.trackInfoTitle = item.title;					
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;							
		radio.showingTrackInfo = true;
		
		// 2: track info dialog
		radio.showDialog(2);
	}

	private final Radio6030 radio;
	private final AudioItem item;	
}
