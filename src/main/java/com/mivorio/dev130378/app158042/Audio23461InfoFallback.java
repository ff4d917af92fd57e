/*
 * Shows the track-info dialog (dialog 2) for an item using only its own title and description,
 * with artist, album, year and Shoutcast cleared.
 */
package com.mivorio.dev130378.app158042;

final class Audio23461InfoFallback implements Runnable
	{
	final Audio23461 outer;
	final AudioItem item;
	Audio23461InfoFallback(Audio23461 audio, AudioItem item)
		{
		outer = audio;
		this.item = item;
		}

	@Override
	public final void run()
		{
		outer.removeDialog(3);
		Audio23461.dismissLoadingDialog(outer);
		Audio23461.prepareTrackInfo(outer);
		outer.trackTitle = item.title;
		// Empty strings rather than null keep these fields non-null and clear any previous track's
		// values.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio23461.refreshTrackViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
		}
	}
