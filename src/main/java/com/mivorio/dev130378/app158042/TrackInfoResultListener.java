/*
 * Receives a track info lookup result and fills Radio14627's info fields before showing the track
 * info dialog: title and description come from the current item, while artist, album and year come
 * from the result, or are blank when the result is null. The shoutcast field is blanked.
 */
package com.mivorio.dev130378.app158042;

final class TrackInfoResultListener implements TrackInfoListener {

	final Radio14627 radio;
	final AudioItem item;
	
	TrackInfoResultListener(Radio14627 radio, AudioItem currentItem) {
		this.radio = radio;
		this.item = currentItem;
	}
	
	
	@Override
	public void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3); //fetching dialog
		radio.hideRefreshing();
		
		radio.infoTitle = item.title;
		if (result != null) {
			radio.infoArtist = result.artist;
			radio.infoAlbum = result.album;
			radio.infoYear = result.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.infoScrollY = 0;
		radio.showingTrackInfo = true;
		
		// Runs after infoScrollY is reset, the reverse of the order in TrackInfoFallbackRunnable.
		radio.trackInfoItem = null;
		
		radio.showDialog(2); //track info dialog
		
	}
}
