/*
 * Download callback that passes a ShoutcastInfo result on to radio.showTrackInfo for the item it
 * was built with.
 */
package com.mivorio.dev130378.app158042;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {

	TrackDownloadListener(Radio6030 radio, AudioItem currentAudioItem) {
		this.radio = radio;
		item = currentAudioItem;
	}
	
	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only for error codes -3 and -1 is the html kept in radio.lastBadHtml; other codes are
		// ignored here.
		final boolean badHtml = 
			errorCode == -3      	    
      	    ||
      	    errorCode == -1;
		
		if (badHtml) {
			radio.lastBadHtml = html;
		}
	}

	private final Radio6030 radio;
	private final AudioItem item;

}
