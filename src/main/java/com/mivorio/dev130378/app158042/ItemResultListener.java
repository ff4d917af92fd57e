/*
 * Passes a finished stream-info download to the owner's showTrackInfo along with the item. On
 * error codes -3 or -1 it records the failing URL in the owner's lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

/**
 * Listens for the result of a download.
 */
final class ItemResultListener implements StreamInfoTask.DownloadListener {
    final Radio53478 owner;
    final AudioItem item;
    ItemResultListener(Radio53478 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public void onError(String url, int errorCode) {
        // All other error codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
