/*
 * Track-info callback that closes dialog 3, fills the radio's track-info fields from the AudioItem
 * and the loaded TrackInfo, calls the radio's helpers, and then opens dialog 2.
 */
package com.mivorio.dev130378.app158042;

final class TrackMetadataLoadedCallback
	implements TrackInfoListener
{
	final Radio93752 radio;
	final AudioItem item;

	TrackMetadataLoadedCallback(Radio93752 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		radio.removeDialog(3);
		Radio93752.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;

		// A null info still opens the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		Radio93752.access$5200(this.radio);

		this.radio.showingTrackInfo = true;

		Radio93752.access$5600(this.radio);

		this.radio.showDialog(2);
	}
}
