/*
 * Relays one item's stream-info download to Radio6022: a result goes to showTrackInfo, and the
 * html of error codes -3 or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio6022DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio6022 radio;
	final AudioItem item;
	Radio6022DownloadListener(Radio6022 a0, AudioItem a1) {
		super();
		radio = a0;
		item = a1;
	}

	@Override
	public final void onResult(ShoutcastInfo i) {
		radio.showTrackInfo(item, i);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only the responses with these codes are kept
		if (statusCode != -3 && statusCode != -1) {
			return;
		}
		radio.lastBadHtml = html;
	}
}
