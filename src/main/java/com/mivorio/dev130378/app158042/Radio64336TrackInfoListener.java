package com.mivorio.dev130378.app158042;

final class Radio64336TrackInfoListener
    implements TrackInfoListener
{

    final Radio64336 radio;
    final AudioItem item;

    /**
     * Closes dialog 3 and opens dialog 2. The fields are filled first so the dialog shows them.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }

    Radio64336TrackInfoListener(Radio64336 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }
}
