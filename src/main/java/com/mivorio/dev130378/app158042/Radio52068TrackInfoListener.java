/*
 * Takes the result of a track-info lookup for one item and shows it in dialog 2 of Radio52068.
 * After dialog 3 is removed and infoTask cleared, the title and description are taken from the
 * item and artist, album and year from the result.
 */
package com.mivorio.dev130378.app158042;

final class Radio52068TrackInfoListener
    implements TrackInfoListener
{
    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.trackInfoTitle = item.title;
        // When the result is null, the three fields are set to empty strings.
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // pendingItem is cleared last, after showingTrackInfo, just before dialog 2 is shown;
        // Radio52068InfoFallback clears it before filling the fields.
        radio.pendingItem = null;
        radio.showDialog(2);
    }

    Radio52068TrackInfoListener(Radio52068 radio52068, AudioItem audioItem)
    {
        radio = radio52068;

        item = audioItem;
    }

    final Radio52068 radio;
    final AudioItem item;
}
