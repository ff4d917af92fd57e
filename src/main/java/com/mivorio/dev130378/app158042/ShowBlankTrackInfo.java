/*
 * Fills the owner's track-info fields from the audio item alone, using its title and description
 * and leaving every other field blank, then refreshes them, marks track info as showing and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app158042;

final class ShowBlankTrackInfo implements Runnable
{
	private final AudioItem item;
	private final Radio31978 owner;
	
	ShowBlankTrackInfo(Radio31978 owner, AudioItem item)
	{
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run()
    {
        owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
