/*
 * Runnable that closes dialog 3, calls two Radio93752 helpers, and fills the radio's track-info
 * fields from the AudioItem before opening dialog 2.
 */
package com.mivorio.dev130378.app158042;

final class ItemSelectRunnable
	implements Runnable
{
	final Radio93752 radio;
	final AudioItem item;

	ItemSelectRunnable(Radio93752 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio93752.access$5400(this.radio);
		Radio93752.access$5600(this.radio);
		// Only title and description come from the item; artist, album, year and Shoutcast text
		// are blanked so values from an earlier track are not shown.
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio93752.access$5200(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
