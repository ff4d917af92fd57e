/*
 * Fills the owner's track-info fields when a lookup returns, taking the title and description from
 * the item and the artist, album and year from the result, with an empty shoutcast field, then
 * refreshes the fields and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev130378.app158042;

final class TrackInfoResultListener implements TrackInfoListener
{
    private final AudioItem item;
    private final Radio31978 owner;

    TrackInfoResultListener(Radio31978 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfoReceived(TrackInfo info)
    {
        owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
		}
		else
		{
			owner.trackInfoArtist = "";
		}
		if(info != null)
		{
			owner.trackInfoAlbum = info.album;
		}
		else
		{
			owner.trackInfoAlbum = "";
		}
		if(info != null)
		{
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        owner.updateTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }
}
