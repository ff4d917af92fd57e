/*
 * Forwards the outcome of one item's stream-info download to Radio12352: a result goes to
 * showTrackInfo, and an error may leave its text in lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio12352DownloadListener implements StreamInfoTask.DownloadListener {

    final Radio12352 radio;
    final AudioItem item;

    Radio12352DownloadListener(Radio12352 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String badHtml, int resultCode) {
        // Codes -3 and -1 share one branch; any other code, such as -2, leaves lastBadHtml
        // unchanged.
        switch (resultCode) {
            case -3:
            case -1:
                radio.lastBadHtml = badHtml;
        }
    }

}
