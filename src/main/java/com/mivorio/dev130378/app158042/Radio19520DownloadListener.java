/*
 * Callback for one item's stream info download. Results go to showTrackInfo with that item, and
 * certain errors keep the HTML in lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio19520DownloadListener implements StreamInfoTask.DownloadListener {
    final Radio19520 radio;
    final AudioItem audioItem;

    Radio19520DownloadListener(Radio19520 radio, AudioItem item) {
        this.radio = radio;
        audioItem = item;
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the HTML; all other error codes are dropped.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        radio.showTrackInfo(audioItem, info);
    }
}
