/*
 * Shows dialog 2 of Radio6027 with only the item's title and description, after removing dialog 3.
 * Artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev130378.app158042;

final class Radio6027InfoFallback implements Runnable {
 final Radio6027 radio;
 final AudioItem item;

 Radio6027InfoFallback(Radio6027 radio6027, AudioItem audioItem) {
  this.radio = radio6027;
  this.item = audioItem;
 }

 @Override
 public final void run() {
  this.radio.removeDialog(3);
  this.radio.pendingTask = null;
  // pendingItem is cleared together with pendingTask before any field is set.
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
