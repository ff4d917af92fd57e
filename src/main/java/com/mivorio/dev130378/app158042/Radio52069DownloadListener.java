/*
 * Hands a downloaded ShoutcastInfo for one item to Radio52069 through its static access$3300
 * method. On error codes -3 or -1 it stores the HTML text in radio.lastBadHtml, and all other
 * codes are ignored.
 */
package com.mivorio.dev130378.app158042;

//
//	Radio52069DownloadListener.java
//
//	listener for the stream info download
//
final class Radio52069DownloadListener implements StreamInfoTask.DownloadListener
{
	Radio52069DownloadListener(Radio52069 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo info)
	{
		Radio52069.access$3300(radio, item, info);
	}

	@Override
	public final void onError(String html, int error)
	{
		switch (error)
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}

	final Radio52069 radio;
	final AudioItem item;
}
