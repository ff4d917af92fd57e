/*
 * Shows dialog 2 of Radio6021 using only the item's title and description, after removing dialog 3
 * and clearing metadataTask. Artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev130378.app158042;

final class Radio6021InfoFallback
  implements Runnable
{
  final Radio6021 radio;
  final AudioItem item;

  Radio6021InfoFallback(Radio6021 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.metadataTask = null;
    // pendingItem is cleared before the fields are filled, whereas Radio6021TrackInfoListener
    // clears it last.
    this.radio.pendingItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
