package com.mivorio.dev130378.app158042;

final class Radio52068InfoFallback
    implements Runnable
{
        @Override
        public final void run(){
            // This fills the same fields as Radio52068TrackInfoListener does when no track info is found. Here
            // the pending item is cleared before the fields are set instead of last.
            radio.removeDialog(3);
            radio.infoTask = null;
            radio.pendingItem = null;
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

    Radio52068InfoFallback(Radio52068 radio52068, AudioItem audioItem)
    {
        radio = radio52068;
        item = audioItem;
    }

    final Radio52068 radio;
    final AudioItem item;
}
