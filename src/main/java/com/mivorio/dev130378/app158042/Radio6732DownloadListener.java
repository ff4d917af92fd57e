package com.mivorio.dev130378.app158042;

final class Radio6732DownloadListener
implements PlaylistCallbacks.ResultListener {
    final Radio6732 radio;
    final AudioItem item;

    Radio6732DownloadListener(Radio6732 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Radio6732.access$3300(this.radio, this.item, downloadResult);
    }

    /**
     * Only codes -3 and -1 keep the message; other codes are ignored.
     */
    @Override
    public final void onError(String string, int n) {
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = string;
        }
    }
}
