/*
 * Receives the track info lookup for one item and shows the result in dialog 2, after first
 * closing dialog 3.
 */
package com.mivorio.dev130378.app158042;

final class Radio12350TrackInfoListener implements TrackInfoListener {
	final Radio12350 radio;
	final AudioItem audioItem;
	
	Radio12350TrackInfoListener(Radio12350 radio12350, AudioItem item) {
		radio = radio12350;
		audioItem = item;
		
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		// The task reference is dropped at once, while the pending track is cleared only after all
		// fields are filled.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = audioItem.title;
		// A null trackInfo blanks artist, album and year, so values from an earlier track never
		// remain.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Whichever branch ran, the shoutcast text is blanked and the description comes from the
		// item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrack = null;
		radio.showDialog(2);
	}
}
