package com.mivorio.dev130378.app158042;

final class Radio6027$17 implements Runnable {
 final Radio6027 this$0;
 final AudioItem val$item;

 Radio6027$17(Radio6027 radio6027, AudioItem audioitem) {
  this.this$0 = radio6027;
  this.val$item = audioitem;
 }

 @Override
 public final void run() {
  // Same as the track-info callback but with no lookup data. The dialog is refreshed here before
  // the fields are filled.
  this.this$0.removeDialog(3);
  this.this$0.pendingTask = null;
  this.this$0.pendingItem = null;
  this.this$0.trackInfoTitle = this.val$item.title;
  this.this$0.trackInfoArtist = "";
  this.this$0.trackInfoAlbum = "";
  this.this$0.trackInfoYear = "";
  this.this$0.trackInfoShoutcast = "";
  this.this$0.trackInfoDescription = this.val$item.description;
  this.this$0.trackInfoScrollY = 0;
  this.this$0.showingTrackInfo = true;
  this.this$0.showDialog(2);
 }
}
