/*
 * Removes dialog 3, runs Radio52069.access$5400 and access$5600, fills the title and description
 * from the item with the other fields empty, runs access$5200, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app158042;

//
//	Radio52069InfoFallback.java
//
//	callback to display the track info without any retrieved details
//
final class Radio52069InfoFallback implements Runnable
{
	Radio52069InfoFallback(Radio52069 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio52069.access$5400(radio);
		// access$5600 runs here before the fields are filled, while Radio52069TrackInfoListener
		// calls it after showingTrackInfo is set.
		Radio52069.access$5600(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio52069.access$5200(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio52069 radio;
	final AudioItem item;
}
