/*
 * Relays one item's stream-info download to Radio6027: a result goes to showTrackInfo, and on
 * codes -3 or -1 the text is stored in lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio6027DownloadListener implements StreamInfoTask.DownloadListener {
 final Radio6027 radio;
 final AudioItem item;

 Radio6027DownloadListener(Radio6027 radio6027, AudioItem audioItem) {
  this.radio = radio6027;
  this.item = audioItem;
 }

 @Override
 public final void onResult(ShoutcastInfo shoutcastInfo) {
  this.radio.showTrackInfo(this.item, shoutcastInfo);
 }

 @Override
 public final void onError(String s, int i) {
  // Any other code, for example -2, leaves lastBadHtml unchanged.
  if (i == -3 || i == -1) {
   this.radio.lastBadHtml = s;
  }
 }
}
