/*
 * Callback for one item's stream info download. A result goes to the activity's showTrackInfo
 * together with that item. An error may record the URL on the activity.
 */
package com.mivorio.dev130378.app158042;

final class Radio12350DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio12350 radio;
	final AudioItem audioItem;
	
	Radio12350DownloadListener(Radio12350 radio12350, AudioItem item) {
		radio = radio12350;
		audioItem = item;
		
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(audioItem, shoutcastInfo);
	}
	
	@Override
	public final void onError(String url, int statusCode) {
		// Only status codes -3 and -1 record the URL; other failures leave lastFailedUrl
		// unchanged.
		if (statusCode == -3 || statusCode == -1) {
			radio.lastFailedUrl = url;
		}
	}
}
