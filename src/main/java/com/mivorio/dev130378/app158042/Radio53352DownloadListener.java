/*
 * Relays one item's stream-info download to Radio53352: a result goes to showTrackInfo, and on
 * codes -3 or -1 the text is kept in lastBadHtml.
 */
package com.mivorio.dev130378.app158042;

final class Radio53352DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio53352 radio;
	final AudioItem item;

	Radio53352DownloadListener(Radio53352 owner, AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String text, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = text;
	}
}
