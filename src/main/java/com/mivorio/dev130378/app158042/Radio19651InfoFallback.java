/*
 * Shows dialog 2 of Radio19651 with only the item's title and description: dialog 3 is removed,
 * artist, album, year and shoutcast are set to empty strings, and the scroll position goes back to
 * 0.
 */
package com.mivorio.dev130378.app158042;

final class Radio19651InfoFallback
  implements Runnable
{
  final Radio19651 activity;
  final AudioItem item;

  Radio19651InfoFallback(Radio19651 radio, AudioItem audioItem)
  {
    this.activity = radio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    // pendingTrackItem is cleared together with pendingTask before the fields are set, whereas
    // Radio19651TrackInfoListener clears it last.
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
