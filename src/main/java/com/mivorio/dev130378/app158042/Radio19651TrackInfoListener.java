/*
 * Shows the outcome of a track-info lookup for one item in dialog 2 of Radio19651. Dialog 3 is
 * removed and pendingTask cleared first. The title and description come from the item, and artist,
 * album and year come from the lookup result.
 */
package com.mivorio.dev130378.app158042;

final class Radio19651TrackInfoListener
  implements TrackInfoListener
{
  final Radio19651 activity;
  final AudioItem item;

  Radio19651TrackInfoListener(Radio19651 radio, AudioItem audioItem)
  {
    this.activity = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result gives empty strings for artist, album and year instead of leaving the values
    // from a previous track.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // pendingTrackItem is cleared only after all display fields are set, right before
    // showDialog(2).
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(2);
  }
}
