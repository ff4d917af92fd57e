package com.mivorio.dev130378.app158042;

/**
 * Listener that connects a shoutcast fetch to the radio and the item it was made for.
 */
final class Radio64336DownloadListener
    implements StreamInfoTask.DownloadListener
{

    final Radio64336 radio;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Only result codes -3 and -1 store the response; other codes leave lastBadHtml as it was.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo)
    {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    Radio64336DownloadListener(Radio64336 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }
}
