/*
 * Forwards the Shoutcast info download result for one AudioItem to Radio93752, and keeps the raw
 * HTML response on the radio when the download reports status -3 or -1.
 */
package com.mivorio.dev130378.app158042;

final class ItemDownloadListener implements ShoutcastInfoDownloader.DownloadListener
{
	final Radio93752 radio;
	final AudioItem item;

	ItemDownloadListener(Radio93752 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		Radio93752.access$3300(this.radio, this.item, info);
	}

	@Override
	public final void onHtmlResponse(String htmlResponse, int status)
	{
		if (status == -3 || status == -1)
			this.radio.lastBadHtml = htmlResponse;
	}
}
