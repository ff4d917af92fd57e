/*
 * Shows a track-info lookup result for one item in dialog 2 of Radio52069. The title and
 * description come from the item, and artist, album and year come from the result. The static
 * access$5400, access$5200 and access$5600 calls run in a fixed place around these assignments.
 */
package com.mivorio.dev130378.app158042;

//
//	Radio52069TrackInfoListener.java
//
//	listener for when song info is retrieved for the current track
//
final class Radio52069TrackInfoListener implements TrackInfoListener
{
	Radio52069TrackInfoListener(Radio52069 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		Radio52069.access$5400(radio);
		radio.trackInfoTitle = item.title;

		// A null result gives empty strings for the three looked-up fields.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio52069.access$5200(radio);
		radio.showingTrackInfo = true;
		// access$5600 runs after showingTrackInfo is set and before showDialog(2).
		Radio52069.access$5600(radio);
		radio.showDialog(2);
	}

	final Radio52069 radio;
	final AudioItem item;
}
