/*
 * Relays one item's stream-info download to Radio31984: a ShoutcastInfo result goes to
 * showTrackInfo, and the text of some errors is stored in lastHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio31984DownloadListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Radio31984 owner;

    Radio31984DownloadListener(final Radio31984 radio31984, final AudioItem audioItem) {
        this.owner = radio31984;
        this.item = audioItem;
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(final String textHtml, final int result) {
        // Only codes -3 and -1 store the text; for example, -2 returns without touching lastHtml.
        if ((result == -3) || (result == -1)) {
            this.owner.lastHtml = textHtml;
        }
    }
}
