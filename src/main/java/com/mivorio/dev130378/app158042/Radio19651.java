/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause and stop controls,
 * which hands playback to a bound AudioService and playlist loading to Radio19651_PlaylistManager.
 * onCreate either builds the playlist straight from resource arrays or asks the manager to load or
 * expand it, and the result comes back as a local broadcast that replaces `playlist` and syncs it
 * into the service. onStart binds the service and registers three broadcast receivers, and onStop
 * unbinds and unregisters them. When the service connects, the playlist is adopted or handed over,
 * and a pending auto-play request is run. Context menu items pick their action by group id and
 * their track by item id, and shuffle and repeat modes are kept in a shared preferences file.
 */
package com.mivorio.dev130378.app158042;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the playlist adapter.
 */
public class Radio19651 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it about the "material"
	 * theme.
	 */
	private static MivorioActivity.ParentReachabilityChecker themeChecker = new MivorioActivity.ParentReachabilityChecker();

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set only by onToolbarSwatchReady when a real colour (not -1) arrives, and painted on the
	 * music controls background.
	 */
	private int toolbarColor;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private View trackInfoView;
	/**
	 * The last text passed to setTrackTitle. It is kept even when the title view is missing, so it
	 * can be saved as "StatusText" and compared against the no_track string when playback stops.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	private AudioService audioService;
	/**
	 * The track info lookup now running. The progress dialog's cancel listener and onDestroy
	 * cancel it, and the lookup callbacks clear it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * The item whose info is being fetched. It is parcelled into saved state, so a recreated
	 * activity knows a lookup was under way and asks the playlist manager for a fresh load (max
	 * age 0).
	 */
	AudioItem pendingTrackItem;
	/**
	 * Set when the first track should play as soon as both the playlist and the service exist.
	 * Consumed by the service connection or by setupAdapter, whichever runs with both in place.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * priority over autoPlayPending and is reset to -1 once used so a reconnect does not replay
	 * it.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Remembers that refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu replays it through updateRefreshItem.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept (true) or removed when the options menu is
	 * built.
	 */
	private boolean refreshNeeded;
	/**
	 * Whether the playlist comes from the playlist manager (load or expand) rather than being
	 * built directly from resources; saved across recreation.
	 */
	private boolean playlistExpandable;
	private boolean configRetained;
	private int rotation = -1;
	private MenuItem refreshMenuItem;

	private Callbacks trackInfoLoader;
	private CacheSyncTask loadTask;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect, takes the service from the binder, switches it to the shared cache file, then
	 * merges the entries kept under this activity's own file name. On disconnect, clears the bound
	 * flag and the loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; any other binder type makes this cast throw
			// ClassCastException.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio19651_cache.dat");
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Pending ringtone request: 1, 2 or 3 match the ringtone, notification and alarm context menu
	 * groups, and -1 means none. It is carried through the confirm dialogs, onActivityResult and
	 * onRequestPermissionsResult.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position that goes with pendingPermissionRequest; -1 means none, and both are
	 * always reset together.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Starting colour until applyToolbarColors replaces it with the theme text colour or a swatch
	 * tint.
	 */
	private int textColor = -536870913;
	private int toolbarTint = -536870913;

	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or unbind.
	 * serviceBindRequested is set before bindService is called, so onStart and playTrack do not
	 * bind a second time while a connection is pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Runs on every (re)connection: refresh the controls, resume the blink if the service is
		// paused on this list, reconcile the two playlist objects, then run any pending auto-play.
		@Override public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// The UI refresh comes before the playlist reconciliation, so it reflects whatever
			// playlist the service already holds.
			refreshPlaybackUi();
			if(audioService != null && isPlayingCurrentPlaylist())
			{
				if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if(blinkTimer != null)
					{
						blinkTimer.start();
					}
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist svcPlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, gets this activity's list. If it
				// already holds the same playlist, the activity adopts the service's instance
				// instead, so index and state changes made by the service show in the adapter.
				if(svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if(playlist.isSamePlaylist(svcPlaylist))
				{
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(svcPlaylist);
					}
				}

				// An explicit track from the launching intent wins over the generic "play first
				// track" request. Both are cleared so a later reconnect does not start playback
				// again.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays set.
			serviceBound = false;
		}
	};

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	private boolean timeBlinkVisible = false;
	/**
	 * Each tick flips the time view. With timeBlinkVisible false, the first tick hides the view
	 * and sets the flag to true, and the next tick shows it again. The view therefore alternates
	 * for as long as the timer runs.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	/**
	 * Polls the service once, writes the position into the seek bar (if one was found) and the
	 * time text, and reposts itself after 1000 ms only while the service reports it is playing.
	 * The chain therefore stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the text then shows "0:00"
					// instead of a formatted time.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Looks the title view up lazily, because onStop and playTrack null the cached reference, and
	 * stores the text first so it survives a missing view.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Same lazy lookup as setTrackTitle; a missing time view makes the call a no-op.
	 */
	private void setTimeText(String text)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Play hands the whole playlist to the service and starts the service's play action at the
	 * playlist's current index, or 0 with no playlist. Pause and stop just send the matching
	 * action. Previous and next go to the service only when it holds this playlist; otherwise they
	 * move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				if(audioService != null)
				{
					// The playlist is set on the service object before the intent is sent, so the
					// play action finds this list as its current one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other
				// mode becomes SEQUENTIAL.
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and the
				// new mode is announced with a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Contents of the track info dialog. onPrepareDialog fills dialog 2 from these fields, and
	 * they round-trip through saved state so the dialog redraws after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * URL of the last live stream whose info lookup returned null. isNewUrl compares against it,
	 * so the same stream is not fetched again; it is saved under "LastBad7Html".
	 */
	volatile String lastFailedUrl;

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and it is passed back
	 * to AppInfo.getAppName for the share text.
	 */
	int accentColor = -1;

	/**
	 * Always returns "radio_event".
	 */
	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text as title, then the non-empty parts among album, artist and year in
	 * parentheses, then the URL when the item allows sharing it. For example, title "Jazz FM" with
	 * only year "1999" gives "Jazz FM (1999)". Without a title, only the URI is used. The result
	 * is wrapped in the listening_to string, and an empty result stays empty so callers can fall
	 * back to the app name.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				nowPlaying = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";
					if(hasAlbum)
					{
						nowPlaying += album;
						if(hasArtist)
						{
							nowPlaying += ", " + artist;
						}
						if(hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if(hasArtist)
					{
						nowPlaying += artist;
						if(hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if(hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}

				if(item.hasShareableUrl())
				{
					if(nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					String url = item.uri;
					nowPlaying += url;
				}
			}
			else
			{
				String url = item.uri;
				if(url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}

		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio19651_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * The pending pair is stored first, because the rationale dialog and
	 * onRequestPermissionsResult read it later. Without storage permission, a rationale dialog or
	 * a direct request follows, using requestType as the request code. With permission, the
	 * ringtone is set at once and the pair is cleared.
	 */
	private void setAudioWithPermission(int requestType, int position)
	{
		pendingPermissionRequest = requestType;
		pendingPermissionTrack = position;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							// The same listener serves both buttons: positive asks the system for
							// the permission, and anything else drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio19651.this, new String[] {
									android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								}, pendingPermissionRequest);
								break;

							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, requestType);
			}
		}
		else
		{
			// 1, 2 and 3 map to ringtone, notification and alarm; any other value sets nothing,
			// but the pending pair is still cleared.
			switch(requestType)
			{
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * The menu item id carries the playlist position and the group id selects the action (see
	 * onCreateItemContextMenu). An id of -1 or an unknown group falls through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int option = item.getItemId();
		if(option != -1)
		{
			handled = true;
			int groupId = item.getGroupId();
			switch(groupId)
			{
				// Builds a service PendingIntent that plays the track once the download finishes.
				// It carries track index, playlist id, manager prefix, title and a nested
				// PendingIntent that reloads the saved playlist JSON. Fresh request codes from
				// IdGenerator keep one download's pending intent from replacing another's, because
				// PendingIntents whose intents differ only in extras are otherwise the same.
				case 11: //download
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(option);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							int requestId = IdGenerator.next();
							@SuppressWarnings("UnnecessaryLocalVariable") Playlist theList = playlist;
							final String trackTitle = audioItem.title;

							// Intent that will be sent as the pending intent
							final Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", option);
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
							if(theList != null)
							{
								playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", theList.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio19651_PlaylistManager.getPrefix());
							if(trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", trackTitle);
							}

							// Intent that will be sent to the Playlist Manager to load the
							// current playlist when the pending intent is executed.
							Intent loadIntent = Radio19651_PlaylistManager.createLoadIntent(this, "Radio19651_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							// Create the pending intent
							final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);

							if(pendingPlayIntent != null)
							{
								final String url = audioItem.uri;
								// The direct service call is used when the cache service reference
								// is set; otherwise an explicit DOWNLOAD intent with AUTOPLAY true
								// carries the same pending intent.
								if(audioCacheService != null)
								{
									audioCacheService.enqueueDownload(url, false, true, pendingPlayIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", url);
									intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(intent);
								}

								buildEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				// Same checks as download-and-play, but the cache service gets a plain download
				// with AUTOPLAY false and no pending intent.
				case 12: //download only
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(option);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							final String url = audioItem.uri;

							if(audioCacheService != null)
							{
								audioCacheService.download(url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", url);
								intent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}break;

				// Cancelling works only through the cache service reference; without it the item
				// does nothing.
				case 13: //cancel download
				{
					if(playlist != null)
					{
						if(audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(option);
							if(audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
				}break;

				// The item is stored for onPrepareDialog, which starts the lookup when progress
				// dialog 3 is shown.
				case 6: //track info
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(option);
						if(audioItem != null)
						{
							audioItem.type.isLiveStream();

							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
				}break;

				case 14://play
				case 15://play only (no download)
				{
					playTrack(option);
					buildEventName();
					getActivityTitleForAnalytics();
				}break;

				// Ringtone, notification and alarm each first need the write-settings right and
				// then storage permission. Missing write settings goes through the settings screen
				// first, and onActivityResult resumes with setAudioWithPermission.
				case 1: //ringtone
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
						{
							setAudioWithPermission(1, option);
						}
						else
						{
							requestWriteSettingsPermission(1, option);
						}
					}

					break;

				case 2: //notification
					if(notificationAllowed)
					{
						if(canWriteSettings())
						{
							setAudioWithPermission(2, option);
						}
						else
						{
							requestWriteSettingsPermission(2, option);
						}
					}

					break;

				case 3: //alarm
					if(alarmAllowed)
					{
						if(canWriteSettings())
						{
							setAudioWithPermission(3, option);
						}
						else
						{
							requestWriteSettingsPermission(3, option);
						}
					}

					break;

				// Sends the track's share text with ACTION_SEND and falls back to the app-name
				// text when the item gives an empty string. A missing playlist or item shows a
				// toast instead.
				case 4: //share
					if(shareAllowed)
					{
						Intent intent = null;

						int toast = 0;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(option);
							if(audioItem != null)
							{
								String nowPlaying = buildNowPlayingText(audioItem);
								if(nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								toast = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							toast = R.string.error_no_playlist;
						}

						if(toast != 0)
						{
							Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
						}

						if(intent != null)
						{
							startActivity(intent);
						}
					}

					break;

				case 16: //pause
				{
					boolean valid = false;
					if(audioService != null && playlist != null)
					{
						Playlist audioPlaylist = audioService.getPlaylist();
						if(playlist.isSamePlaylist(audioPlaylist))
						{
							if(playlist.isCurrentIndex(option))
							{
								valid = true;
							}
						}
					}

					// Pause and stop act only when the service holds this playlist and isCurrentIndex
					// accepts the position. Otherwise the item does nothing.
					if(valid)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}break;

				case 17: //stop
				{
					boolean valid = false;
					if(audioService != null && playlist != null)
					{
						Playlist audioPlaylist = audioService.getPlaylist();
						if(playlist.isSamePlaylist(audioPlaylist))
						{
							if(playlist.isCurrentIndex(option))
							{
								valid = true;
							}
						}
					}

					if(valid)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}break;

				// When the service is on this list at that track, it is sought to 0 and the cached
				// progress for the URI is reset. Otherwise only the cached progress is reset,
				// which needs the cache service. The list is redrawn only if something changed.
				case 18: //reset position
				{
					if(audioService != null && playlist != null)
					{
						boolean reset = false;
						Playlist audioPlaylist = audioService.getPlaylist();
						if(playlist.isSamePlaylist(audioPlaylist))
						{
							if(playlist.isCurrentIndex(option))
							{
								reset = true;
							}
						}

						boolean changed = false;
						if(reset)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(option), 0);
							}
							changed = true;
						}
						else
						{
							if(audioCacheService != null)
							{
								audioCacheService.updateProgress(playlist.getUri(option), 0);
								changed = true;
							}
						}

						if(changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}break;

				// Deletes the cached file directly when the cache service reference is set,
				// otherwise through an explicit DELETE intent.
				case 19: //delete cache entry
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(option);
						if(audioItem != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.deleteCacheFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = false;
					break;
			}
		}

		if(!handled)
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 is the one requestWriteSettingsPermission uses for the settings screen. If
	 * writing is now allowed and a request is pending, setAudioWithPermission continues with the
	 * storage permission step. Otherwise the pending pair is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
				{
					setAudioWithPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Sets up the views, restores saved dialog and refresh state, reads the auto-play track, and
	 * then obtains the playlist. Either the manager is idle and the list is loaded or built here,
	 * or the manager is busy and its broadcast will deliver it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio19651_activity_title);
		
		// Inflates the radio controls into the stub; View.NO_ID keeps the inflated root's own id
		// instead of replacing it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if(controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so the audio_main layout must contain
		// it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1)
		{
			accentColor = AppInfo.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;
		// Keys here must match those written in onSaveInstanceState. A restored pending item marks
		// a lookup in progress.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// With the manager idle, an expandable list is loaded through the manager, and its result
		// arrives as a broadcast. A fixed list is built synchronously from the four resource
		// arrays and shown at once.
		if(!Radio19651_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio19651_track_types, R.array.Radio19651_track_files);

			if(playlistExpandable)
			{
				refreshNeeded = true;
				// The max age is 0 while a track info dialog was showing or being fetched,
				// otherwise 86,400,000 ms.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000; // 1 day
				startPlaylistLoad(maxAge);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio19651/radio_playlist_158042_130378_19651";

				builder = builder.fromResources(this, R.array.Radio19651_track_files, R.array.Radio19651_track_titles, R.array.Radio19651_track_descriptions, R.array.Radio19651_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				setupAdapter();
			}
		}
		else
		{
			// With the manager busy, a fresh start recomputes the expandable flag, while a
			// recreation keeps the restored flags. An expansion in progress shows the refresh
			// progress.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio19651_track_types, R.array.Radio19651_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Radio19651_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * If the refresh item exists, its action view is expanded now to show progress; otherwise the
	 * request is remembered and replayed when the menu is created.
	 */
	private void updateRefreshItem()
	{
		boolean startProgress = true;
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		startProgressWhenReady = startProgress;
	}

	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Negative positions from the adapter are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * True only for a non-null URL that differs from the last failed one. With lastFailedUrl "a",
	 * "b" gives true, "a" gives false and null gives false.
	 */
	private boolean isNewUrl(String fetchHtml)
	{
		boolean changedUrl = fetchHtml != null && !fetchHtml.equals(lastFailedUrl);
		return changedUrl;
	}

	/**
	 * Group ids 6 and 1 to 4 match the cases in onContextItemSelected, and the position travels as
	 * the item id. The ringtone entry also needs a device with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is pinned to the bar or removed, depending on shareMenuVisible. The refresh
	 * item is kept only when a refresh is needed, and any progress requested earlier is shown on
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean hasOptions = true;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, hasOptions);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int itemId = item.getItemId();
		switch(itemId)
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// handled stays false for both shuffle items, so they are also passed to super, whose
			// result then decides the return value.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}	break;
				
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}	break;

			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}	break;
			
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}	break;
			
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}	break;
				
			// Saves the scroll position and playback state before asking the manager to expand the
			// playlist again.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
			}	break;

			case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}	break;

			// Prefers the service's now-playing text (unless it is the no_track string) plus the
			// current item's shareable URL. Otherwise it uses the local current item, and as a
			// last resort the app name.
			case R.id.share:
			{
				String nowPlaying = "";
				if(audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasShareableUrl())
					{
						if(nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}

						String url = audioItem.uri;
						nowPlaying += url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}

				if(nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);

				handled = true;
			}	break;
		}

		if(!handled)
		{
			if(!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	// Matches the service's playlist position and state to a newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if(audioService != null && loadedPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if(audioPlaylist != null)
			{
				Playlist.checkState();
				// The index fix-up runs only when the service holds a different object from the
				// activity's list, and it stops early when that list is not the same playlist as
				// the loaded one. When the objects are equal, only the playback state is copied.
				if(!audioPlaylist.equals(playlist))
				{
					if(!audioPlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}

					// If current position differs from the audio playlist or the tracks are different then
					// set the position to match the audio playlist or try to find the matching track
					// in the newly loaded playlist.
					int trackIndex = audioPlaylist.getCurrentIndex();
					// Example: the service list's index is 4 but its item differs from the
					// service's current item. The current item is then searched in the loaded
					// list, first by indexOf and then by URI, and a valid hit becomes the loaded
					// list's index.
					if(trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						trackIndex = item != null ? loadedPlaylist.indexOf(item) : -1;
						if(item != null && trackIndex == -1)
						{
							trackIndex = loadedPlaylist.indexOfUri(item.uri);
						}
					}

					if(loadedPlaylist.isValidIndex(trackIndex))
					{
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				loadedPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. LOADED and EXPANDED replace `playlist` with the
	 * manager's current one and reapply the stored repeat and shuffle modes. NOT_LOADED falls back
	 * to expanding from resources, and an expanding error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before `playlist` is replaced, so it records whether the service was on
				// this activity's list, or had none, before the swap.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio19651_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					// Only a loaded playlist is saved here; an expansion is saved by the manager
					// because SAVE_AFTER_EXPANDING is set.
					savePlaylist();

					if(samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if(audioService != null && isPlayingCurrentPlaylist())
					{
						if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if(blinkTimer != null)
							{
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio19651_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					setupAdapter();

					if(samePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			}
			else if(!"com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String result = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
				if(result != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws
					// IllegalArgumentException for any other name.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch(status)
					{
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Publishes the playlist through setCurrentPlaylist before starting the SAVE action with the
	 * JSON file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.action.SAVE", null, this, Radio19651_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio19651_playlist.json");
		Radio19651_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Acts only when the service holds this playlist. The title is refreshed from the service only
	 * when the title view reference was dropped. The time is shown, the progress poller starts one
	 * second later if playing, and the play and pause buttons are switched.
	 */
	private void refreshPlaybackUi()
	{
		if(audioService != null && isPlayingCurrentPlaylist())
		{
			if(audioService.hasCurrentTrack())
			{
				if(trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if(position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if(audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Compares playlists with isSamePlaylist only, so it is true whenever the service holds this
	 * list, whatever its playback state.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void cancelPlaylistLoad()
	{
		if(loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Asks the manager to load the JSON file; the max age in milliseconds goes with it.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.action.LOAD", null, this, Radio19651_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio19651_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * False with no cache service or an empty or null name; otherwise it checks the file at the
	 * path the cache service reports.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The stored preference wins, then the activity's playlist, then the service, then SEQUENTIAL.
	 * A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPreferences2();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if(storedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}

		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * OFF when nothing is stored; an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPreferences2();
		String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, and restores the scroll position
	 * saved under "listIndex" in the activity's own preferences. It then runs any pending
	 * auto-play when the service is already bound.
	 */
	private void setupAdapter()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio19651));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int firstPosition = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(firstPosition);
			}
		}

		if(playlist != null && audioService != null)
		{
			// A stopped service is switched to the requested track. A paused service is switched
			// only when it holds another playlist, so a paused session of this list stays where it
			// was.
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped())
				{
					playTrack(autoPlayTrack);
				}
				else if(audioService.isPaused())
				{
					if(!samePlaylist)
					{
						playTrack(autoPlayTrack);
					}
				}
				// The explicit track is cleared even when the service is playing and nothing was
				// started.
				autoPlayTrack = -1;
			}
			else
			{
				// Returning here skips the reset below; nothing is pending, so nothing needs
				// clearing.
				if(!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped())
				{
					playTrack(0);
				}
				else if(audioService.isPaused())
				{
					if(!samePlaylist)
					{
						playTrack(0);
					}
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named file rather than the activity's own preferences, so shuffle and repeat modes are
	 * shared with any activity that opens the same name.
	 */
	private SharedPreferences getPreferences2()
	{
		return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row (-1, with no such row, becomes 0), plus the playlist's
	 * state name and current index. commit writes synchronously before the activity moves on.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstPosition == -1)
			{
				firstPosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", firstPosition);

					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist objects, which may be
	 * different instances, and persists it. The options menu passes null text, so no toast appears
	 * there.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPreferences2();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Unlike shuffle, the service gets the repeat mode through its own setter; the local list and
	 * the preference are then updated.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPreferences2();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Below Android M, writing system settings needs no runtime grant, so the result is always
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * On OK, opens the system screen that lets this package write settings, with request code 50.
	 * The result returns through onActivityResult, and any other answer or a cancel drops the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = position;

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent allowIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						allowIntent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
						startActivityForResult(allowIntent, 50);
						break;

					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Publishes a base playlist with the path, modes and owner class, then passes the four
	 * resource array ids and the file name, asking the manager to save after expanding. The result
	 * comes back as the PLAYLIST_EXPANDED broadcast, and progress shows meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19651_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio19651/radio_playlist_158042_130378_19651";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio19651_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19651_track_files);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19651_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19651_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19651_track_types);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio19651_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * The index is set before the item is read. Playback starts only when the adapter yields an
	 * item and the service is bound. The play intent itself is reused to bind when no connection
	 * exists.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi take the new title from the
			// service.
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The same click listener is attached to both buttons; it tells them apart by the `which`
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).
			setPositiveButton(android.R.string.ok, onClickListener).
			setNegativeButton(android.R.string.cancel, onClickListener).
			setOnCancelListener(onCancelListener).
			create().
			show();
	}

	/**
	 * Receives AudioService broadcasts. Each is ignored unless the service holds this playlist.
	 * State changes drive the buttons, the blink and the time display and then redraw the list.
	 * Position, now-playing text and error messages update the title and time.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isPlayingCurrentPlaylist())
			{
				return;
			}

			if("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the name of a PlaybackState constant, or valueOf throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch(playbackState)
				{
					default:
						break;

					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if(blinkTimer != null)
						{
							if(currentTimeView != null)
							{
								// Blinking stops on Preparing, Playing and Stopped, and starts
								// only on Paused.
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}	break;

					case Playing:
					{
						refreshPlaybackUi();

						updatePlayPauseButtons(true);

						if(blinkTimer != null)
						{
							if(currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					}	break;

					// Paused is the only state that starts the time blink; the other states stop
					// it and leave the time visible.
					case Paused:
						updatePlayPauseButtons(false);

						if(blinkTimer != null)
						{
							blinkTimer.start();
						}

						break;

					case Stopped:
						// The seek bar is looked up here because onStop clears the reference.
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);

						if(blinkTimer != null)
						{
							if(currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// After a stop the title is blanked, unless it already shows the no_track
						// text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes no_track. While the service is stopped, a new text is
				// blanked when a real title is showing, so a stopped player does not show a track
				// name.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
				if(nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if(!"com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Dialog 2 is filled from the track info fields, and rows whose value is empty are hidden.
	 * Dialog 3 starts the lookup for pendingTrackItem: stream info for live streams, embedded
	 * metadata for assets, and a URL lookup otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			default:
				break;

			case 2: // track info
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(title != null)
					{
						String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						title.setText(titleText);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeading != null) artistHeading.setVisibility(View.GONE);
						if(artistLine != null) artistLine.setVisibility(View.GONE);
						if(artistText != null) artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeading != null) albumHeading.setVisibility(View.GONE);
						if(albumLine != null) albumLine.setVisibility(View.GONE);
						if(albumText != null) albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeading != null) yearHeading.setVisibility(View.GONE);
						if(yearLine != null) yearLine.setVisibility(View.GONE);
						if(yearText != null) yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if(shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the restored
							// offset can take effect.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if(descriptionText != null) descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case 3: // track info progress
			{
				final AudioItem item = pendingTrackItem;
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						// A stream URL that failed before is not fetched again; the dialog shows
						// the title and description only.
						if(isNewUrl(item.uri))
						{
							pendingTrackItem = item;

							StreamInfoTask.DownloadListener callbacks = new StreamInfoTask.DownloadListener()
							{
								@Override
								public void onError(String url, int code)
								{
								}

								@Override
								public void onResult(ShoutcastInfo info)
								{
									// A null result records the URL as failed before showing what
									// is known.
									if(info == null)
									{
										lastFailedUrl = item.uri;
									}
									showTrackInfo(item, info);
								}
							};

							StreamInfoTask task = new StreamInfoTask(callbacks);
							pendingTask = task;
							task.execute(item.uri);
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackItem = item;
						// The callback posts to the main handler, which closes the progress dialog
						// first. The item's own title is used when the metadata has none, and a
						// null result becomes a toast.
						TrackInfoListener callbacks = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								pendingTask = null;
								pendingTrackItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											if(info != null)
											{
												trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
												trackInfoAlbum = info.album;
												trackInfoArtist = info.artist;
												trackInfoYear = info.year;
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;

												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
											else
											{
												Toast.makeText(Radio19651.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};

						if(item.isAsset())
						{
							MetadataLoader loader = new MetadataLoader(callbacks);
							pendingTask = loader;

							try
							{
								String assetPath = item.uri;
								// Assets live under the playlist folder: folder "radio" and URI
								// "a.mp3" open "radio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
								{
									assetPath = folder + "/" + assetPath;
								}
								loader.execute(getAssets().openFd(assetPath));
							}
							catch(IOException e)
							{
								e.printStackTrace();

								pendingTask = null;
								pendingTrackItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override public void run()
										{
											removeDialog(3);
											Toast.makeText(Radio19651.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask task = new UrlInfoTask(callbacks);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending item, for example one lost before the dialog was shown, the
					// progress dialog is closed at once with an error toast.
					if(handler != null)
					{
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Radio19651.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}	break;
		}
	}

	/**
	 * Clears the pending lookup and then builds the dialog text on the main thread. The check
	 * against ShoutcastInfo.empty() is by reference, so only that shared instance counts as no
	 * data. Live streams never have artist, album or year.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		pendingTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					if(info != null && info != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");

						String infoTitle = item.title;
						// With song title "Song", the title becomes the item title, two line
						// separators, then "Song".
						trackInfoTitle = info.getSongTitle().length() > 0 ? infoTitle + newLine + newLine + info.getSongTitle() : infoTitle;
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
							getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Dialog 2 inflates trackInfoView and keeps it, so onPrepareDialog and onSaveInstanceState can
	 * read it; closing it either way clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the pending lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			default:
				dialog = super.onCreateDialog(id);
				break;

			case 2: // track info
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
			}	break;

			case 3: // track info progress
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if(pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
		}

		return dialog;
	}

	/**
	 * Checks mounted external storage, a playlist, a valid item, a file rather than a live stream,
	 * and telephony for the ringtone type only. SetRingtoneService then receives the item, its
	 * folder and the type, and each failed check shows its own toast.
	 */
	private void setAsRingtone(int position, int ringtoneType)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if(!"mounted".equals(externalStorageState))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else
		{
			if(playlist != null)
			{
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(item != null)
				{
					if(!item.type.isLiveStream())
					{
						if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!"com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * One Toast is reused, so quick repeated mode changes replace the text instead of queuing
	 * several toasts.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Request codes 1 to 3 come from setAudioWithPermission and map to the three ringtone types.
	 * The pending pair is cleared afterwards in every case, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Cancels any running info lookup and drops the service reference; unbinding already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if(pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Set here and reset in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the reads in onCreate. The dialog's scroll offset is read from the live view
	 * only while it is showing; otherwise no offset is saved and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View trackInfo = trackInfoView.findViewById(R.id.scrollview);
			if(trackInfo != null)
			{
				trackInfoScrollY = trackInfo.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds only when neither bound nor already binding. Each receiver is registered with the
	 * local broadcast manager only while its field is null, and onStop nulls them, so every start
	 * registers them once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * For a manager-backed list, an EXPANDED status expands again, and a SAVED status reloads the
	 * saved file if it is at most a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio19651_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override protected void onPause()
	{
		super.onPause();

		// The scroll position and track are stored whenever the activity leaves the foreground.
		savePlaybackState();
		configRetained = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves a manager-backed playlist unless the manager is already saving or expanding. It then
	 * unbinds, unregisters all three receivers, stops the blink with the time visible, drops
	 * cached views so they are looked up again, and hides refresh progress.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Radio19651_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		cancelPlaylistLoad();

		if(serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if(blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A colour of -1 leaves the controls background alone; the tint is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int tint)
	{
		if(color != -1)
		{
			toolbarColor = color;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(tint);
	}

	/**
	 * A tint of -1 means the theme's toolbar text colour; if the theme has no toolbar_theme,
	 * textColor keeps its earlier value. toolbarTint is derived from textColor, and the play,
	 * pause and stop icons, title and time all take textColor.
	 */
	private void applyToolbarColors(int tint)
	{
		int resId;
		if(tint == -1)
		{
			resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(resId != 0)
			{
				tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
				textColor = tint;
			}
		}
		else
		{
			textColor = tint;
		}

		{
			toolbarTint = textColor;

			resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(resId != 0)
			{
				toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), textColor);
			}
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
		{
			titleView.setTextColor(textColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
		{
			currentTimeView.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if(stopButton != null)
		{
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing and the service holds this
	 * list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean usePause = isPlaying && isPlayingCurrentPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setVisibility(usePause ? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setVisibility(usePause ? View.VISIBLE : View.GONE);
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the playback state.
	final class CacheSyncTask extends AsyncTask
	{
		Radio19651 activity;

		/**
		 * Works through the playlist on a background thread and stops early when cancelled. A
		 * downloaded flag without a file on available storage is cleared. A DOWNLOADED state
		 * without the flag becomes downloaded if the file exists and NONE otherwise. When
		 * downloads are allowed, QUEUED downloadable items are requested again. The result tells
		 * onPostExecute whether to redraw.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentList = activity.playlist;
			boolean changed = false;
			if(currentList != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if(activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if(activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if(cacheItem.downloaded)
								{
									if(!(storageAvailable && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								if(downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// service. A service that is neither playing nor paused leaves the
							// mark as it is.
							if(samePlaylist && isCurrent)
							{
								CacheItem.CacheState playingStatus;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										playingStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										playingStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if(!activity.audioService.isPaused())
									{
										continue;
									}
									playingStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, playingStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flag and the DOWNLOADED state are
					// checked against the files on disk.
					int count = activity.playlist.size();
					for(int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if(audioItem != null)
						{
							String url = audioItem.uri;
							if(activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if(cacheItem.downloaded)
								{
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemDownloaded(url, false);
								}
								else
								{
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if(storageAvailable && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemDownloaded(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the list only when the task was not cancelled, something changed, and the
		 * activity's recycler view is present.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
