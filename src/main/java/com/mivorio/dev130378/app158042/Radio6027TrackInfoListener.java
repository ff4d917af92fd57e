package com.mivorio.dev130378.app158042;

final class Radio6027TrackInfoListener implements TrackInfoListener {
 final Radio6027 radio;
 final AudioItem item;

 Radio6027TrackInfoListener(Radio6027 radio6027, AudioItem audioItem) {
  this.radio = radio6027;
  this.item = audioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo) {
  // Dialog 3 is closed before dialog 2 opens. With null track info, artist, album and year become
  // empty strings rather than staying null.
  this.radio.removeDialog(3);
  this.radio.pendingTask = null;
  this.radio.trackInfoTitle = this.item.title;
  if (trackInfo != null) {
   this.radio.trackInfoArtist = trackInfo.artist;
   this.radio.trackInfoAlbum = trackInfo.album;
   this.radio.trackInfoYear = trackInfo.year;
  } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
  }
  this.radio.trackInfoShoutcast = "";
  this.radio.trackInfoDescription = this.item.description;
  this.radio.trackInfoScrollY = 0;
  this.radio.showingTrackInfo = true;
  this.radio.pendingItem = null;
  this.radio.showDialog(2);
 }
}
