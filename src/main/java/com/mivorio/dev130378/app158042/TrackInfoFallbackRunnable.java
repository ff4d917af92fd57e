/*
 * Shows the track info dialog from only the current item's title and description after closing the
 * fetching dialog and hiding the refresh indicator, blanking artist, album, year and shoutcast,
 * clearing trackInfoItem and resetting infoScrollY to 0.
 */
package com.mivorio.dev130378.app158042;

final class TrackInfoFallbackRunnable implements Runnable {

	final Radio14627 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Radio14627 radio, AudioItem currentItem) {
		this.radio = radio;
		this.item = currentItem;
	}
	
	
	@Override
	public void run() {
		//Fall-back behaviour - just show track info using data available.
		radio.removeDialog(3); //fetching dialog
		radio.hideRefreshing();

		radio.trackInfoItem = null;
        
        radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		radio.showingTrackInfo = true;
		
		radio.showDialog(2); //track info dialog
	}
}
