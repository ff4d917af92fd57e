/*
 * Applies a finished TrackInfo lookup for one AudioItem to a Radio12349 screen: removes dialog 3,
 * sets the trackInfo fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev130378.app158042;

final class Radio12349TrackInfoListener implements TrackInfoListener
{
   final Radio12349 radio;
   final AudioItem item;

   Radio12349TrackInfoListener(Radio12349 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      this.radio.removeDialog(3);
      Radio12349.access$5400(this.radio);
      // The title is taken from the item in both branches, never from the TrackInfo.
      this.radio.trackInfoTitle = this.item.title;
      // Both branches run the same steps after setting the fields; only the artist, album and year
      // values differ.
      if (trackInfo != null)
      {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
         this.radio.trackInfoShoutcast = "";
         this.radio.trackInfoDescription = this.item.description;
         Radio12349.access$5200(this.radio);
         this.radio.showingTrackInfo = true;
         Radio12349.access$5600(this.radio);
         this.radio.showDialog(2);
         return;
      }
      // A null TrackInfo leaves artist, album and year empty but still shows the dialog.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio12349.access$5200(this.radio);
      this.radio.showingTrackInfo = true;
      Radio12349.access$5600(this.radio);
      this.radio.showDialog(2);
   }
}
