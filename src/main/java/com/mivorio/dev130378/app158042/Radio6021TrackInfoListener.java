/*
 * Shows a track-info lookup result for one item in dialog 2 of Radio6021. It removes dialog 3 and
 * clears metadataTask, then takes the title and description from the item and artist, album and
 * year from the result.
 */
package com.mivorio.dev130378.app158042;

final class Radio6021TrackInfoListener
  implements TrackInfoListener
{
  final Radio6021 radio;
  final AudioItem item;

  Radio6021TrackInfoListener(Radio6021 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.metadataTask = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result leaves all three fields as empty strings.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    // pendingItem is cleared only once every field is set, right before showDialog(2).
    this.radio.pendingItem = null;
    this.radio.showDialog(2);
  }
}
