/*
 * Hands the outcome of a ShoutcastInfoRequest for one AudioItem back to its Audio23461 screen.
 */
package com.mivorio.dev130378.app158042;

final class Audio23461DownloadListener implements ShoutcastInfoRequest.DownloadListener
	{
	final Audio23461 outer;
	final AudioItem item;

	Audio23461DownloadListener(Audio23461 audio, AudioItem item)
		{
		outer = audio;
		this.item = item;
		}

	@Override
	public final void onResult(ShoutcastInfo info)
		{ Audio23461.showTrackInfo(outer, item, info); }

	@Override
	public final void onError(String html, int code)
		{
		// Only codes -3 and -1 keep the returned HTML in errorHtml; any other code is ignored.
		if (code == -3 || code == -1)
			{ outer.errorHtml = html; }
		}
	}
