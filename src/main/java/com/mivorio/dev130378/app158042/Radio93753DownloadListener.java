package com.mivorio.dev130378.app158042;

// Inner class for use with StreamInfoTask
final class Radio93753DownloadListener implements StreamInfoTask.DownloadListener {
	final Radio93753 radio;
	final AudioItem track;

	Radio93753DownloadListener(Radio93753 radio93753, AudioItem audioItem) {
		radio = radio93753;
		track = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo downloadResult) {
		radio.showTrackInfo(track, downloadResult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the message. Every other code is dropped without any
		// action.
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}
}
