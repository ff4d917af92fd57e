/*
 * Relays one item's stream-info download to Radio6020: a result goes to showTrackInfo, and some
 * error texts are stored in lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio6020DownloadListener implements StreamInfoTask.DownloadListener {
    final Radio6020 radio;
    final AudioItem item;

    Radio6020DownloadListener(Radio6020 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResult( ShoutcastInfo info ) {
        radio.showTrackInfo(this.item, info);
    }

    @Override
    public void onError(String html, int code) {
        // Codes -3 and -1 store the html; any other code, for example -2, does nothing.
        switch ( code ) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
