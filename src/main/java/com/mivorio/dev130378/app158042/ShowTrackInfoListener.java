/*
 * Passes track info fetched for one item to the owner's showTrackInfo; on error codes -3 or -1 it
 * records the failing URL in the owner's lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev130378.app158042;

final class ShowTrackInfoListener implements DownloadListener
{
	private final AudioItem	item;
	private final Radio31978	owner;
	
	ShowTrackInfoListener(Radio31978 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onError(String url, int errcode)
	{
		if(errcode == -3 || errcode == -1)
		{
			owner.lastBadHtml = url;
		}
	}
	
	@Override
	public void onInfoReceived(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}
}
