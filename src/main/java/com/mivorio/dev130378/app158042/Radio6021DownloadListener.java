/*
 * Relays one item's stream-info download to Radio6021: a result goes to showTrackInfo, and for two
 * error codes the content is stored in lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio6021DownloadListener
  implements StreamInfoTask.DownloadListener
{
  final Radio6021 radio;
  final AudioItem item;

  Radio6021DownloadListener(Radio6021 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String content, int errorCode)
  {
    // Only error codes -3 and -1 keep the received content
    switch (errorCode)
    {
    // The default branch returns early; -3 and -1 fall out of the switch to the assignment below.
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = content;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.radio.showTrackInfo(this.item, shoutcastInfo);
  }
}
