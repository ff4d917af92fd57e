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
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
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

    Radio64336TrackInfoListener(Radio64336 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
