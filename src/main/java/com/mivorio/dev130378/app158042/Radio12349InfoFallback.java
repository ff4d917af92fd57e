/*
 * Holds an activity and an item. When run, it closes dialog 3, refills every track info field and
 * then shows dialog 2. Because every field is overwritten, nothing from an earlier track can
 * remain.
 */
package com.mivorio.dev130378.app158042;

final class Radio12349InfoFallback implements Runnable
{
   final Radio12349 radio;
   final AudioItem item;

   Radio12349InfoFallback(Radio12349 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Shows dialog 2 with only the item's title and description, clearing artist, album, year
      // and shoutcast.
      radio.removeDialog(3);
      Radio12349.access$5400(radio);
      Radio12349.access$5600(radio);
      radio.trackInfoTitle = ((AudioItem) this.item).title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = ((AudioItem) this.item).description;
      Radio12349.access$5200(radio);
      // The flag is set before showDialog(2), so it is already true when the dialog opens.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
