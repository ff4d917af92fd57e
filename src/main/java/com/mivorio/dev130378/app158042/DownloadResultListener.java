package com.mivorio.dev130378.app158042;

/**
 * Passes a finished download to radio for the item captured when the request started.
 */
final class DownloadResultListener implements StreamInfoTask.DownloadListener {

	final Radio14627 radio;
	final AudioItem item;
	
	DownloadResultListener(Radio14627 radio, AudioItem currentItem) {
		this.radio = radio;
		this.item = currentItem;
	}
	
	@Override
	public void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}	

	@Override
	public void onError(String badHtml, int errorCode) {
		//the page text is only kept for these two error codes
		if (errorCode == -3 || errorCode == -1) {
			// Other error codes leave the previous lastBadHtml in place.
			radio.lastBadHtml = badHtml;
		}
	}
}
