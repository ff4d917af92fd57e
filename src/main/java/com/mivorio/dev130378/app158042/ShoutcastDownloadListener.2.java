/*
 * Passes a stream-info download result to the owning Radio6028 for showTrackInfo. On an error it
 * keeps the response text in lastBadHtml only for statuses -3 and -1 and ignores every other code.
 */
package com.mivorio.dev130378.app158042;

final class ShoutcastDownloadListener implements StreamInfoTask.DownloadListener {
    ShoutcastDownloadListener(Radio6028 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }
    @Override
    public final void onError(String html, int status) {
        //Only error codes -3 and -1 keep the response text
        if (status == -3 ||
                status == -1) {
            owner.lastBadHtml = html;
        }
    }

    private final Radio6028 owner;
    private final AudioItem item;
}
