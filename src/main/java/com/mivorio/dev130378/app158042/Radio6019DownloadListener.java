/*
 * Passes stream-info results for one AudioItem to its Radio6019 owner. A result shows that item's
 * track info, and an error with code -1 or -3 keeps the HTML in lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio6019DownloadListener implements StreamInfoTask.DownloadListener {

    final Radio6019 owner;

    final AudioItem item;

    Radio6019DownloadListener(Radio6019 radio, AudioItem ai) {
        owner = radio;
        item = ai;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int infoResult) {
        // Any other error code is ignored.
        if (infoResult != -3 &&
            infoResult != -1) {
            ;// Do nothing
        } else {
            owner.lastBadHtml = html;
        }
    }
}
