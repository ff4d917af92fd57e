package com.mivorio.dev130378.app158042;

final class Radio64336InfoFallback
    implements Runnable
{

    final Radio64336 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio64336InfoFallback(Radio64336 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }
}
