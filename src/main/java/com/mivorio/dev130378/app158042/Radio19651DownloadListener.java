/*
 * Passes one item's stream-info result to Radio19651.showTrackInfo; on error codes -3 or -1 it
 * keeps the given string in lastFailedUrl, and other codes are ignored.
 */
package com.mivorio.dev130378.app158042;

final class Radio19651DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Radio19651 activity;
  final AudioItem item;

  Radio19651DownloadListener(Radio19651 radio, AudioItem audioItem)
  {
    this.activity = radio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.activity.lastFailedUrl = url;
      return;
    }
  }
}
