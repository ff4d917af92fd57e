/*
 * Fills an Audio23461 screen's track fields when a TrackInfo lookup for one AudioItem finishes,
 * then shows dialog 2; title and description come from the item in either case.
 */
package com.mivorio.dev130378.app158042;

final class Audio23461TrackInfoListener implements TrackInfoListener
	{
	final Audio23461 outer;
	final AudioItem item;

	Audio23461TrackInfoListener(Audio23461 audio, AudioItem item)
		{
		outer = audio;
		this.item = item;
		}

	@Override
	public final void onTrackInfo(TrackInfo info)
		{
			{
			outer.removeDialog(3);
			Audio23461.dismissLoadingDialog(outer);
			outer.trackTitle = item.title;
			// A null TrackInfo still shows the dialog, with artist, album and year set to empty
			// strings.
			if (info != null)
				{
				outer.trackArtist = info.artist;
				outer.trackAlbum = info.album;
				outer.trackYear = info.year;
				}
			else
				{
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
				}
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
			Audio23461.refreshTrackViews(outer);
			outer.showingTrackInfo = true;
			Audio23461.prepareTrackInfo(outer);
			outer.showDialog(2);
			return;
			}
		}
	}
