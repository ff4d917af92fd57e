/*
 * Shows a track-info lookup result for one item in dialog 2 of Radio53352. It removes dialog 3 and
 * clears pendingTask first, then fills the title and description from the item and artist, album
 * and year from the result.
 */
package com.mivorio.dev130378.app158042;

final class Radio53352TrackInfoListener implements TrackInfoListener {
	final Radio53352 radio;
	final AudioItem item;

	Radio53352TrackInfoListener(Radio53352 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);
			radio.pendingTask = null;
			radio.trackInfoTitle = item.title;
			// If the result is null, artist, album and year become empty strings.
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
			radio.trackInfoScrollY = 0;
			radio.showingTrackInfo = true;
			// pendingItem is cleared only after every field is set, right before the dialog is
			// shown.
			radio.pendingItem = null;
			radio.showDialog(2);
	}
}
