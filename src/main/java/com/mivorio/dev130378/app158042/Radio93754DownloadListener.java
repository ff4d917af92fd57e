package com.mivorio.dev130378.app158042;

final class Radio93754DownloadListener implements StreamInfoTask.DownloadListener {

	Radio93754DownloadListener(Radio93754 outer, AudioItem item) {
		this.radio = outer;
		this.item = item;
	} 

	@Override
	public final void onError(String htmlResult, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML. Other codes leave lastBadHtml
		// unchanged.
		if (errorCode == -3  || errorCode == -1) {
				radio.lastBadHtml = htmlResult;
		}
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	final Radio93754 radio;
	final AudioItem item;
}
