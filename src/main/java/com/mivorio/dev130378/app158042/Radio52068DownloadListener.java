/*
 * Relays one item's stream-info download to Radio52068: a result goes to showTrackInfo, and some
 * error responses are stored.
 */
package com.mivorio.dev130378.app158042;

final class Radio52068DownloadListener
    implements StreamInfoTask.DownloadListener
{
    
    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo){
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String response, int code){
        // Any code other than -3 or -1 returns here, leaving lastBadHtml as it was.
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastBadHtml = response;
    }

    Radio52068DownloadListener(Radio52068 radio52068, AudioItem audioItem)
    {
        radio = radio52068;
        item = audioItem;
    }

    final Radio52068 radio;
    final AudioItem item;
}
