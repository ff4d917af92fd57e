package com.mivorio.dev130378.app158042;

final class Radio64336$17
    implements Runnable
{

    final Radio64336 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio64336.access$5400(radio);
        Radio64336.access$5600(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio64336.access$5200(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio64336$17(Radio64336 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
