/*
 * Shows dialog 2 of Radio12352 using only the item's own title and description, after removing
 * dialog 3 and clearing trackInfoTask and gettingTrackInfo.
 */
package com.mivorio.dev130378.app158042;

final class Radio12352InfoFallback implements Runnable {

	final Radio12352 radio;
	final AudioItem item;
	Radio12352InfoFallback(Radio12352 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);
    	radio.trackInfoTask = null;
    	radio.gettingTrackInfo = null;
    	radio.trackInfoTitle = this.item.title;
    	// Artist, album, year and shoutcast become empty strings, not null, because no lookup data
    	// exists on this path.
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = this.item.description;
    	radio.trackInfoScrollY = 0;
    	// The flag is set before showDialog(2), so it is already true when dialog 2 is requested.
    	radio.showingTrackInfo = true;
    	radio.showDialog(2);
    }

}
