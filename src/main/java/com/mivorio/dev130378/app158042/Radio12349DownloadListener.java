/*
 * Passes a StreamInfoTask's ShoutcastInfo for one AudioItem to the Radio12349 screen and keeps the
 * HTML of certain failures.
 */
package com.mivorio.dev130378.app158042;

final class Radio12349DownloadListener implements StreamInfoTask.DownloadListener
{
   final Radio12349 radio;
   final AudioItem item;

   Radio12349DownloadListener(Radio12349 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info)
   {
      Radio12349.access$3300(this.radio, this.item, info);
   }

   @Override
   public final void onFailure(String html, int errorCode)
   {
      // Only codes -3 and -1 store the HTML in lastBadHtml; any other code changes nothing.
      if ((errorCode == -3)
      || (errorCode == -1))
      {
         this.radio.lastBadHtml = html;
         return;
      }
   }
}
