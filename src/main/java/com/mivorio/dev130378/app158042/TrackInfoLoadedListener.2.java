/*
 * Callback that closes progress dialog 3, resets and fills the track info state of radio from the
 * item and the loaded TrackInfo, refreshes its view and opens track info dialog 2.
 */
package com.mivorio.dev130378.app158042;

final class TrackInfoLoadedListener implements TrackInfoListener {
	
	TrackInfoLoadedListener(Radio6030 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: track info progress dialog
		radio.removeDialog(3);
		radio.resetTrackInfoState();

		radio.trackInfoTitle = item.title;					
		// A null trackInfo still opens the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;	
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";				
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfoView();							
		radio.showingTrackInfo = true;

		// Runs after every field is set, so the dialog is prepared with the new values before
		// showDialog opens it.
		radio.prepareTrackInfoDialog();
		// 2: track info dialog
		radio.showDialog(2);							
	}
	
	final Radio6030 radio;
	final AudioItem item;
}
