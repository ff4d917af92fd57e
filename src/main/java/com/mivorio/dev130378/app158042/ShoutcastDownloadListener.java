package com.mivorio.dev130378.app158042;

/**
 * Listens for the shoutcast metadata download and then shows the track info for the item.
 */
final class ShoutcastDownloadListener implements StreamInfoTask.DownloadListener {
	final AudioItem item;

	final Radio31993 radio;

	ShoutcastDownloadListener(Radio31993 parent, AudioItem item) {
		radio = parent;
		this.item = item;
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML. Every other code is ignored.
		if (error == -3 || error == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		// Display is left entirely to the radio activity.
		radio.showTrackInfo(item, info);
	}
}
