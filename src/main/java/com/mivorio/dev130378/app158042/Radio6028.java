/*
 * Shows a radio playlist in a RecyclerView with transport, shuffle and repeat controls, and drives
 * playback through a bound AudioService. onCreate either builds the playlist from resource arrays
 * or asks Radio6028_PlaylistManager to load or expand a saved JSON copy. That result returns as a
 * local broadcast, is merged with the list the player already holds, and is drawn by
 * PlaylistAdapter. onStart binds the player and registers three receivers, and onStop undoes both,
 * so service-driven UI updates only happen between those calls. Row context menus route by group
 * id to track info, sound assignment, sharing and cache actions.
 */
package com.mivorio.dev130378.app158042;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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

import com.mivorio.dev130378.app158042.CacheItem.CacheState;
import com.mivorio.dev130378.app158042.Playlist.RepeatMode;
import com.mivorio.dev130378.app158042.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the play, pause and stop buttons and as PlaylistAdapter's
 * row-click and context-menu listener, so one instance receives every user action on the list and
 * the control bar.
 */
public class Radio6028 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Keys in this activity's own getPreferences file, written by savePlaybackState; listIndex
	 * holds the first fully visible row, which refreshPlaylistView scrolls back to.
	 */
	private static final String SAVED_PLAYBACK_STATE_KEY = "playerState";
	private static final String SAVED_CURRENT_TRACK_KEY = "currentTrack";
	private static final String SAVED_TRACK_INDEX_KEY = "listIndex";

	/**
	 * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in onCreate
	 * so the track info dialog, refresh progress and status line survive recreation.
	 */
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String PROGRESS_START_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
	private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_KEY = "StatusText";
	/**
	 * Extra read from the launching intent in onCreate; its value becomes autoPlayIndex, with -1
	 * meaning no track should start by itself.
	 */
	private static final String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_KEY = "fromNotification";
	/**
	 * Managed dialog ids passed to showDialog and dispatched by onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Codes 1 to 3 serve three roles at once: storage permission request codes, values kept in
	 * pendingRequestCode, and the context menu group ids that start the matching sound assignment.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; its answer arrives in onActivityResult
	 * rather than onRequestPermissionsResult.
	 */
	private static final int PERMISSION_WRITE_SETTINGS = 50;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Stays -1 until onCreate resolves the app name resource id, which the share fallback passes
	 * to AppInfo.getAppName.
	 */
	int themeId = -1;
	/**
	 * Carry the chosen sound type and row across the asynchronous permission dialogs and results;
	 * -1 in both means nothing is waiting, and every exit path resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private MenuItem refreshMenuItem;

	private Toast toast = null;
	private int accentColor = -536870913;
	private int accentColorDark = -536870913;
	private int toolbarColor;

	/**
	 * The list this screen shows; playerConnection may replace it with the service's own instance,
	 * and PlaylistManagerReceiver replaces it when a loaded or expanded list arrives.
	 */
	private Playlist playlist;
	/**
	 * Row whose info is being fetched; set before showing the progress dialog, read by
	 * onPrepareDialog, cleared by showTrackInfo, and kept in saved state while still pending.
	 */
	AudioItem gettingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isHtmlChanged; when equal, the stream fetch is skipped
	 * and empty info is shown. Volatile because it is shared across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Text shown by the track info dialog, filled in showTrackInfo, drawn in onPrepareDialog and
	 * saved with the instance state; showingTrackInfo tells whether the dialog is open.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Callbacks cacheBinding;
	/**
	 * serviceBinding is set before bindService returns, so onStart does not bind a second time
	 * while a connection is still pending; onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * The ringtone, notification and alarm entries start disabled, so onCreateItemContextMenu adds
	 * only track info and share, and groups 1 to 3 fall through in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;
	private int rotation = -1;

	private static boolean enabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

	/**
	 * Keeps the refresh item in the options menu; it is true only when the playlist can be
	 * expanded from remote entries.
	 */
	private boolean needRefresh;
	/**
	 * Records that refresh progress should appear as soon as the menu exists, because
	 * expandPlaylist can run before onCreateOptionsMenu has set refreshMenuItem.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Pending autoplay requests; autoPlayIndex takes priority, and both are consumed once playback
	 * is started or declined by playerConnection or refreshPlaylistView.
	 */
	private int autoPlayIndex = -1;
	private boolean autoPlayFirst;

	private AudioServiceReceiver audioServiceReceiver;

	private final Handler uiHandler = new Handler();
	/**
	 * Cancelled in onStop so the cache pass does not keep running after the screen leaves the
	 * foreground.
	 */
	private CacheSyncTask metadataTask;
	private boolean playlistExpandable;
	private boolean timeBlinkOn = false;

	/**
	 * Set when the framework asks for a non-configuration instance and cleared in onPause.
	 */
	private boolean retainingInstance;

	// Toggles the time view on each tick, so the paused time blinks.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				if(timeBlinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Flipping after each tick alternates visibility; stopBlinking forces the view
				// visible again so a stop between ticks cannot leave the time hidden.
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * Self-rescheduling loop that copies the service position into the seek bar and time text once
	 * per second; it stops the first time the service reports it is not playing, and
	 * updatePlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					if(position != -1)
					{
						// Position -1 means the service has none; it is still passed to
						// setProgress, and ProgressBar clamps values below its minimum, while the
						// text shows 0:00.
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
						// Reposts on whichever view exists, so the loop runs only while the layout
						// is attached to one of them.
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
	 * Receives the cache service, records that it is bound, then points it at the shared cache
	 * file and merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio6028_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * Syncs with the player once bound: refreshes controls and restarts blinking if paused on this
	 * list. If the service's non-empty list is the same playlist, both now share the service's
	 * instance, so index and state changes are seen on both sides. A service with no or empty list
	 * receives ours; a service playing a different list is left alone. Any pending autoplay then
	 * runs, with autoPlayIndex winning over autoPlayFirst.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if(audioService != null && isPlayingPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if(playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if(serviceList != null && serviceList.size() != 0)
				{
					if(playlist.isSamePlaylist(serviceList))
					{
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
						if(adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				if(autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	private String statusText;


	/**
	 * Lower-cases the prefix and appends the suffix, giving "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores the request, then checks storage write permission. When a rationale is needed, a
	 * dialog either requests the permission with the stored code or clears the pending values.
	 * Without a rationale the system request goes out directly, and onRequestPermissionsResult
	 * later applies pendingItemIndex. If already granted, the sound is set at once and the pending
	 * pair is reset.
	 */
	private void setAudioWithPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(this.getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio6028.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// requestCode, not pendingRequestCode, picks the sound type here; both hold the same
			// value at this point because it was stored above.
			switch(requestCode)
			{
			case PERMISSION_RINGTONE:
				setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_NOTIFICATION:
				setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_ALARM:
				setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxAge in
	 * milliseconds. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and expands instead
	 * on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.action.LOAD",
			null,
			this,
			Radio6028_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6028_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the task and pending item immediately so a later save does not restart a finished
	 * request, then builds the dialog text on the UI thread through uiHandler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		gettingTrackItem = null;
		if(uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// With no stream info, only the item title is shown; the shoutcast block stays
					// empty, which hides its section in onPrepareDialog.
					if(info == null || info == ShoutcastInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineBreak = System.getProperty("line.separator");
						// The current song is appended below the item title after a blank line,
						// for example "Morning Show" and "Blue" become "Morning Show", an empty
						// line, then "Blue"; an empty song title leaves the item title alone.
						trackInfoTitle = info.getSongTitle().length() <= 0 ? item.title : item.title
							+ lineBreak
							+ lineBreak
							+ info.getSongTitle();
						trackInfoShoutcast = "";
						// Status 0 selects the offline label and any other value the online one,
						// followed by one line each for current and unique listeners, peak,
						// maximum and bitrate.
						trackInfoShoutcast += getString(info.status == 0
								? R.string.metadata_status_offline
								: R.string.metadata_status_online)
							+ lineBreak;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
							info.currentListeners,
							info.uniqueListeners)
							+ lineBreak;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
							info.peakListeners)
							+ lineBreak;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
							info.maxListeners)
							+ lineBreak;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					// Artist, album and year are blanked for every dialog built here, so those
					// sections are hidden; the description comes from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog always opens at the top; onSaveInstanceState overwrites this
					// with the live scroll position only while the dialog is showing.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isHtmlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Maps a RingtoneManager type to its user-facing label for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		int resId;
		switch(type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Requires mounted external storage and a valid row, refuses live streams, then hands the
	 * item, its folder and the type to SetRingtoneService. Every refusal produces a long toast
	 * instead. Only a ringtone on a device where isNotGsmPhone is false is turned away at the
	 * phone check.
	 */
	private void setAudioAs(int index, int type)
	{
		String externalStorageState = Environment.getExternalStorageState();
		if(!Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if(playlist != null)
		{
			if(playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			if(item != null)
			{
				//Is the track a live stream, which can't be set as audio?
				if(item.type.isLiveStream())
				{
					Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)),
						Toast.LENGTH_LONG).show();
				}
				else
				{
					if(isNotGsmPhone() || type != RingtoneManager.TYPE_RINGTONE)
					{
						//Call the service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						//Toast that it can't be set as ringtone on Wifi
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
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

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, so any GSM,
	 * CDMA or SIP device, or one without the service, yields true.
	 */
	private boolean isNotGsmPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		// Check the current phone type using the TelephonyManager
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updatePlayPauseButtons(boolean isPlayingPlaylist)
	{
		// ANDing with isPlayingPlaylist means the play button stays visible while the service
		// plays some other list, so tapping it switches playback to this one.
		isPlayingPlaylist = isPlayingPlaylist && this.isPlayingPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True when the service's list is the same playlist as this screen's, whether or not audio is
	 * currently sounding; most UI handlers use it to ignore the service when it belongs to another
	 * list.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Null never counts as changed; any other value counts as changed unless it equals
	 * lastBadHtml.
	 */
	private boolean isHtmlChanged(String newHtml)
	{
		if(newHtml != null && !newHtml.equals(lastBadHtml))
		{
			return true;
		}
		return false;
	}

	/**
	 * Explains the need, then opens the system screen for this package's write-settings access.
	 * onActivityResult rechecks canWriteSettings and continues with the stored pending values;
	 * negative or cancel clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(this.getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Open the settings screen to modify the write settings permission.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
						startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
						break;
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * One handler serves both buttons and tells them apart by which; dismissing with back reaches
	 * only the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonHandler,
		DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonHandler)
			.setNegativeButton(android.R.string.cancel, buttonHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	/**
	 * From API 23 the app must hold write-settings access to change system sounds; earlier
	 * versions always return true.
	 */
	private boolean canWriteSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			//Cannot set ringtone without permission
			boolean retVal = Settings.System.canWrite(this);
			return retVal;
		}
		return true;
	}

	/**
	 * Updates this screen's list and the service's list, which may be the same object after
	 * playerConnection, then stores the mode name under PLAYLIST_MODE for getPlaylistMode to read
	 * back.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist list = audioService != null ? audioService.getPlaylist() : null;
		if(list != null)
		{
			list.shuffleMode = mode;
		}
		SharedPreferences globalOptionsSettings = getSettingsPrefs();
		if(globalOptionsSettings != null)
		{
			SharedPreferences.Editor settingsEditor = globalOptionsSettings.edit();
			if(settingsEditor != null)
			{
				settingsEditor.putString("PLAYLIST_MODE", mode.name());
				settingsEditor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The repeat mode stored by setRepeatMode (OFF when none is stored).
	 */
	private RepeatMode getStoredRepeatMode()
	{
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return RepeatMode.valueOf(getSettingsPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * The service gets the mode through its setter and the local list through its field; the name
	 * is also persisted under REPEAT_MODE so newly loaded lists pick it up.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences globalOptionsSettings = getSettingsPrefs();
		if(globalOptionsSettings != null)
		{
			SharedPreferences.Editor settingsEditor = globalOptionsSettings.edit();
			if(settingsEditor != null)
			{
				settingsEditor.putString("REPEAT_MODE", repeatMode.name());
				settingsEditor.commit();
			}
		}
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, updating its text each time, so rapid mode changes replace one message
	 * rather than stacking several; null or empty messages show nothing.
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
	 * -1 means no theme color was supplied: the toolbar theme's text color is used instead. If
	 * that theme attribute does not resolve, accentColor keeps its prior value. The tinted
	 * accentColorDark is computed but only the plain accent is applied to buttons and text.
	 */
	private void applyThemeColor(int color)
	{
		if(color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.accentColor = color;
			}
		}
		else
		{
			this.accentColor = color;
		}
		accentColorDark = accentColor;
		int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0)
		{
			accentColorDark = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
		}
		//Apply theme color to control buttons and text
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView = (TextView)findViewById(R.id.track_title);
		if(txtView != null)
		{
			txtView.setTextColor(accentColor);
		}
		txtView = (TextView)findViewById(R.id.time_current);
		if(txtView != null)
		{
			txtView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTimeText(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Builds "title (album, artist, year)" with empty parts left out, appends a shareable uri, and
	 * wraps it in the listening_to string. For title "Night", no album, artist "Kay", year "1999"
	 * the middle becomes "Night (Kay, 1999)". Without a title the uri alone is used; if nothing
	 * remains, an empty string is returned.
	 */
	private String describeTrack(AudioItem currentItem)
	{
		String desc = "";
		if(currentItem != null)
		{
			String title = currentItem.title,
				album = currentItem.album,
				artist = currentItem.artist,
				year = currentItem.year;
			boolean hasTitle = title != null && title.length() > 0,
				hasAlbum = album != null && album.length() > 0,
				hasArtist = artist != null && artist.length() > 0,
				hasYear = year != null && year.length() > 0;
			if(hasTitle)
			{
				desc = title;
				if(hasAlbum || hasArtist || hasYear)
				{
					desc += " (";
					if(hasAlbum)
					{
						desc += album;
						if(hasArtist)
						{
							desc += ", " + artist;
						}
						if(hasYear)
						{
							desc += ", " + year;
						}
					}
					else if(hasArtist)
					{
						desc += artist;
						if(hasYear)
						{
							desc += ", " + year;
						}
					}
					else if(hasYear)
					{
						desc += year;
					}
					desc += ")";
				}
				if(currentItem.hasShareableUrl())
				{
					if(desc.length() > 0)
					{
						desc += " ";
					}
					desc += currentItem.uri;
				}
			}
			else
			{
				String path = currentItem.uri;
				if(path != null && path.length() > 0)
				{
					desc = currentItem.uri;
				}
			}
		}
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

	/**
	 * Builds an empty playlist shell with the stored shuffle mode and repeat OFF and hands it to
	 * the manager through its static setter before the service starts. The track resource arrays
	 * travel as intent extras, and the manager is asked to save after expanding. The refresh
	 * spinner is shown now or deferred until the menu exists.
	 */
	private void expandPlaylist()
	{
		//Call the PlaylistManager.
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Radio6028_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio6028/radio_playlist_158042_130378_6028";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio6028_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio6028_track_files);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio6028_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio6028_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio6028_track_types);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6028_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list, then scrolls to
	 * the saved first visible row. An autoplay request only starts playback when the service is
	 * stopped or paused on a different list. A playing service, or one paused on this list, drops
	 * the request. Without a bound service the request stays for playerConnection.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView == null)
		{
			return;
		}
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio6028));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		//Restore the proper selection.
		int index = 0;
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null)
		{
			index = preferences.getInt(SAVED_TRACK_INDEX_KEY, 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		if(playlist != null)
		{
			if(audioService != null)
			{
				if(autoPlayIndex >= 0)
				{
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped())
					{
						playTrack(autoPlayIndex);
					}
					else if(audioService.isPaused() && !isPlayingPlaylist)
					{
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
				}
				else if(autoPlayFirst)
				{
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if(audioService.isStopped())
					{
						playTrack(0);
					}
					else if(audioService.isPaused() && !isPlayingPlaylist)
					{
						playTrack(0);
					}
				}
				else
				{
					return;
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Opens a preferences file named after AudioActivity rather than this class, so PLAYLIST_MODE
	 * and REPEAT_MODE are shared with anything else that opens the same file.
	 */
	private SharedPreferences getSettingsPrefs()
	{
		SharedPreferences globalOptionsSettings = getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity",
			MODE_PRIVATE);
		return globalOptionsSettings;
	}

	/**
	 * Marks the row current, takes the item from the adapter, then hands the list to the service
	 * and sends a play intent with the index. Clearing trackTitleView makes updatePlaybackUi
	 * refresh the title. When not yet bound, the same intent is used to bind and playerConnection
	 * updates the UI later. Nothing is played without an adapter item and a service.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		//Start the audio service to play the clicked item.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if(adapter != null)
		{
			selectedItem = (AudioItem)adapter.getItem(index);
		}
		if(selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText keeps the last shown text for the saved state and for the stopped-state
	 * comparisons in AudioServiceReceiver.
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
	 * Precedence is the stored PLAYLIST_MODE, then this list's mode, then the service's mode, then
	 * SEQUENTIAL; an unknown stored name makes valueOf throw.
	 */
	private ShuffleMode getPlaylistMode()
	{
		ShuffleMode mode = null;
		SharedPreferences globalOptionsSettings = getSettingsPrefs();
		if(globalOptionsSettings != null)
		{
			String storedMode = globalOptionsSettings.getString("PLAYLIST_MODE", null);
			if(storedMode != null)
			{
				mode = ShuffleMode.valueOf(storedMode);
			}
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
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Records the first completely visible row, using 0 when none is, so refreshPlaylistView can
	 * scroll back. The playback state and current index are added only when a list exists. Nothing
	 * is written before the layout manager is created.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt(SAVED_TRACK_INDEX_KEY, listIndex);
					if(playlist != null)
					{
						editor.putString(SAVED_PLAYBACK_STATE_KEY, playlist.playbackState.name());
						editor.putInt(SAVED_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only acts when the time view is known, and always leaves it visible.
	 */
	private void stopBlinking()
	{
		if(blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Merges a newly arrived list into the service. A service list that is not the same playlist
	 * is left alone and the new one is not handed over. Otherwise the service's current index is
	 * kept if it still points to the service's current item, or that item is looked up by identity
	 * and then by uri. For example, if the current track now sits at row 2, row 2 becomes current.
	 * An invalid result leaves the index alone.
	 */
	private void unifyWithAudioServicePlaylist(Playlist playlist)
	{
		if(audioService != null && playlist != null)
		{
			Playlist list = audioService.getPlaylist();
			if(list != null)
			{
				Playlist.checkState();
				if(!list.equals((Object)this.playlist))
				{
					if(!list.isSamePlaylist(playlist))
					{
						return;
					}
					int trackToPlay = list.getCurrentIndex();
					if(trackToPlay == -1 || !AudioItem.areSame(list.getItem(trackToPlay), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null)
						{
							trackToPlay = playlist.indexOf(currentTrack);
							if(trackToPlay == -1)
							{
								trackToPlay = playlist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							trackToPlay = -1;
						}
					}
					if(playlist.isValidIndex(trackToPlay))
					{
						playlist.setCurrentIndex(trackToPlay);
					}
				}
				// The new list copies the service's playback state so row indicators match the
				// player, then it replaces the service's list.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			switch(view.getId())
			{
			// Hands this list to the service and plays its current row, or row 0 when there is no
			// list.
			case R.id.play:
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service owns this list the step goes through the service; otherwise
				// only the local selection moves and rows are redrawn, without playing anything.
				if(isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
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
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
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
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				ShuffleMode mode = getPlaylistMode();
				// Toggles between two modes; any mode other than SEQUENTIAL switches to
				// SEQUENTIAL.
				if(mode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				RepeatMode repeatMode = getStoredRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the stored
				// mode rather than the list's own field.
				switch(repeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
						this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
						this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
						this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Acts only when the service owns this list. The title is refreshed only when trackTitleView
	 * is null, which playTrack and onStop arrange. The time and play or pause buttons always
	 * follow the service, and the progress loop restarts if it is playing.
	 */
	private void updatePlaybackUi()
	{
		if(audioService != null)
		{
			if(isPlayingPlaylist())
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
					if(audioService.isPlaying())
					{
						if(currentTimeView != null)
						{
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The item id carries the playlist row, because onCreateItemContextMenu adds every entry with
	 * the row as its id, and the group id selects the action. Handled groups return true even when
	 * their condition fails, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if(itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 stores the row and opens the progress dialog; onPrepareDialog then starts the
		// fetch that suits the item type.
		if(groupId == 6)
		{
			if(playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if(selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					gettingTrackItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch(groupId)
		{
		case 1:
			// Sound assignment needs write-settings access first and storage permission second;
			// without the first, the system settings screen is shown and the request resumes from
			// onActivityResult.
			if(ringtoneMenuEnabled)
			{
				if(canWriteSettings())
				{
					setAudioWithPermission(PERMISSION_RINGTONE, itemId);
					return true;
				}
				requestWriteSettingsPermission(PERMISSION_RINGTONE, itemId);
				return true;
			}
			break;
		case 2:
			if(notificationMenuEnabled)
			{
				if(canWriteSettings())
				{
					setAudioWithPermission(PERMISSION_NOTIFICATION, itemId);
					return true;
				}
				requestWriteSettingsPermission(PERMISSION_NOTIFICATION, itemId);
				return true;
			}
			break;
		case 3:
			if(alarmMenuEnabled)
			{
				if(canWriteSettings())
				{
					setAudioWithPermission(PERMISSION_ALARM, itemId);
					return true;
				}
				requestWriteSettingsPermission(PERMISSION_ALARM, itemId);
				return true;
			}
			break;
		case 4:
			if(shareMenuEnabled)
			{
				Intent shareIntent = null;
				if(playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if(selectedItem != null)
					{
						// An empty description falls back to "listening to" plus the app name, so
						// the share text is never blank.
						String shareMessage = describeTrack(selectedItem);
						if(shareMessage.length() == 0)
						{
							shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
				if(shareIntent != null)
				{
					startActivity(shareIntent);
					return true;
				}
			}
			break;
		// Queues a download that will start playback of this row when it finishes. Fresh
		// IdGenerator request codes keep each PendingIntent distinct, since PendingIntents with
		// equal intents and request codes are reused. The embedded load intent lets the player
		// reload this playlist file. Without a bound cache service the same request goes through a
		// DOWNLOAD intent.
		case 11:
			if(playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
					if(currentPlaylist != null)
					{
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX",
						Radio6028_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty())
					{
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
					}
					Intent loadIntent = Radio6028_PlaylistManager.createLoadIntent(this, "Radio6028_playlist.json");
					playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if(pendingPlayIntent != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.enqueueDownload(selectedItem.uri, false, true, pendingPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		// Download only: the bound service is called directly, or a DOWNLOAD intent with autoplay
		// false is sent.
		case 12:
			if(playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
				{
					if(audioCacheService != null)
					{
						audioCacheService.download(selectedItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", selectedItem.uri);
					downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		case 13:
			if(playlist != null && audioCacheService != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if(selectedItem != null)
				{
					audioCacheService.cancelDownload(selectedItem.uri);
					return true;
				}
			}
			break;
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop act only when the service owns this list and the row is its current
		// track.
		case 16:
			if(audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 17:
			if(audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		// Rewinds the stored progress of the row to 0, seeking the player too when it is the
		// current track on this list; rows are redrawn only if something was changed.
		case 18:
			if(audioService != null && playlist != null)
			{
				boolean changed = false;
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if(audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUri(itemId), 0);
					}
					changed = true;
				}
				else if(audioCacheService != null)
				{
					audioCacheService.updateProgress(playlist.getUri(itemId), 0);
					changed = true;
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
			break;
		// Deletes the row's cached file through the bound service or, without one, through a
		// DELETE intent.
		case 19:
			if(playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(itemId);
				if(selectedItem != null)
				{
					if(audioCacheService != null)
					{
						audioCacheService.deleteCacheFile(selectedItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE",
						null,
						getApplicationContext(),
						AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", selectedItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio6028_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Inflates the control bar, wires the buttons and list, and restores saved dialog and menu
	 * state. It then obtains the playlist one of three ways: waits on a manager already loading or
	 * expanding, asks the manager to load, or builds it directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio6028_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep whatever id its own layout declares instead of
			// taking the stub's inflated id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null)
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
		recyclerView = ((RecyclerView)findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(themeId == -1)
		{
			themeId = AppInfo.getAppNameResId(this);
		}
		// True when the track info dialog was open or a fetch was still pending before recreation.
		boolean restoringTrackInfo;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			//this is stored until dialog is shown!
			gettingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if(gettingTrackItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_KEY);
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_START_KEY);
			needRefresh = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
		}
		else
		{
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayIndex = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
		}
		// autoPlayFirst is cleared here, so only an explicit AUTOPLAY_TRACK_KEY index can start
		// playback from this screen.
		autoPlayFirst = false;
		//Check for a file first, before setting the playlist, so we can refresh the playlist, if needed.
		if(Radio6028_PlaylistManager.isLoadingOrExpanding(this))
		{
			//Set the playlist when the file loads, or when a new one is downloaded.
			if(savedInstanceState == null)
			{
				// On a fresh start while the manager is busy, expandability is recomputed; after
				// recreation the saved flags are kept instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio6028_track_types, R.array.Radio6028_track_files);
				needRefresh = playlistExpandable;
			}
			if(Radio6028_PlaylistManager.isExpanding(this))
			{
				updateRefreshItem();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio6028_track_types, R.array.Radio6028_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				// One day is 24*60*60*1000 = 86400000 ms; restoring the track info dialog passes 0
				// instead.
				long maxAge = showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(maxAge);
			}
			else
			{
				// A list with no expandable entries is built in place from the four resource
				// arrays, with no manager round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio6028/radio_playlist_158042_130378_6028";
				expander = expander.fromResources(this,
					R.array.Radio6028_track_files,
					R.array.Radio6028_track_titles,
					R.array.Radio6028_track_descriptions,
					R.array.Radio6028_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = this.getClass().getName();
				playlist = expander.build();

				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			rotation = display.getRotation();
		}
		applyThemeColor(-1);
	}

	/**
	 * Shows the spinner right away if the menu item exists; otherwise onCreateOptionsMenu starts
	 * it once the menu is created.
	 */
	private void updateRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Remove the progress bar.
	 */
	private void hideRefreshItem()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the deferred flag as well stops a later onCreateOptionsMenu from showing
		// progress that already finished.
		startProgressWhenReady = false;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position; OK and cancel both clear
		// showingTrackInfo.
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			return builder.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels the running fetch and removes the dialog, so the next
			// showDialog creates a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(shareIconEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needRefresh is set; a deferred progress request from
		// updateRefreshItem is applied here.
		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			// if start progress when ready...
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the fetch and dropping the service reference stop later callbacks from reaching a
	 * destroyed screen.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Both shuffle items leave handled false, so super.onOptionsItemSelected still receives
		// them after the mode changes.
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		// Prefers the service's now-playing text, unless it is the no_track string, plus a
		// shareable uri. Otherwise it describes this list's current row, falling back to
		// "listening to" plus the app name.
		case R.id.share:
			String shareMessage = "";
			if(audioService != null
				&& audioService.hasCurrentTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null
					&& trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
				{
					shareMessage = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.hasShareableUrl())
				{
					if(shareMessage.length() > 0)
					{
						shareMessage += " ";
					}
					shareMessage += currentItem.uri;
				}
			}
			else
			{
				if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					shareMessage = describeTrack(currentItem);
				}
			}
			if(shareMessage.length() == 0)
			{
				shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);
			handled = true;
			break;
		// Saves the scroll position before the list is rebuilt by expansion.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		if(!handled)
		{
			boolean superResult = super.onOptionsItemSelected(item);
			if(superResult)
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		// Saving here covers both leaving the screen and recreation.
		super.onPause();

		//Save the list position and player state, if available.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
		// Skipped when the dialog is not meant to be open or its view is missing. Otherwise every
		// optional section shows its heading, divider and text only when the text is non-empty,
		// and the title falls back to track_has_no_title.
		case DIALOG_TRACK_INFO:
			if(!showingTrackInfo || trackInfoView == null)
			{
				return;
			}
			TextView textView;
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(textView != null)
			{
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
					? trackInfoTitle
					: getString(R.string.track_has_no_title));
			}
			View headerView,
				lineView;
			headerView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if(trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if(trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if(trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if(headerView != null)
				{
					headerView.setVisibility(View.VISIBLE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.VISIBLE);
				}
				if(textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					// Restore the saved scroll position.
					final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
					if(scrollView != null)
					{
						// Scrolling is posted so it runs after the dialog lays out the new text;
						// an immediate scrollTo could be clamped against the old height.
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
				if(headerView != null)
				{
					headerView.setVisibility(View.GONE);
				}
				if(lineView != null)
				{
					lineView.setVisibility(View.GONE);
				}
				if(textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
			break;
		// Picks the loader by item type: live streams use StreamInfoTask unless the uri matches
		// lastBadHtml, assets use MetadataLoader, and anything else uses UrlInfoTask. Each reports
		// through a listener that ends in showTrackInfo. With no pending item, the error runnable
		// is posted.
		case DIALOG_GETTING_TRACK_INFO:
			// Start loading the requested track info.
			AudioItem item = gettingTrackItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					if(isHtmlChanged(item.uri))
					{
						gettingTrackItem = item;
						ShoutcastDownloadListener configCallback = new ShoutcastDownloadListener(this,
							item);
						StreamInfoTask configTask = new StreamInfoTask(configCallback);
						trackInfoTask = configTask;
						configTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					gettingTrackItem = item;
					TrackInfoLoadListener callback = new TrackInfoLoadListener(this, item);
					if(item.isAsset())
					{
						MetadataLoader task = new MetadataLoader(callback);
						trackInfoTask = task;
						try
						{
							String name = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							AssetFileDescriptor afd = null;
							// An asset path joins the list folder and the uri, for example folder
							// "audio" and "a.mp3" give "audio/a.mp3"; a null or empty folder
							// leaves the uri alone.
							String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + name : name;
							afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch(IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if(uiHandler != null)
							{
								uiHandler.post(new TrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				if(uiHandler != null)
				{
					uiHandler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
		case PERMISSION_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_NOTIFICATION:
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_ALARM:
			// If request is cancelled, the result arrays are empty.
			if(grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending pair is reset whatever the outcome, including denied or cancelled requests.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return to the screen an expandable list is refreshed: an EXPANDED status triggers
	 * expansion again and SAVED reloads with a one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio6028_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is saved only while a fetch is running, and the scroll offset is read from
	 * the live dialog only while it is showing; the other fields are saved every time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(gettingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_START_KEY, startProgressWhenReady);
		outState.putBoolean(REFRESH_NEEDED_KEY, needRefresh);
		outState.putBoolean(EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_KEY, statusText);
	}

	/**
	 * Reads the player type, binds the player unless a bind is already pending, and registers each
	 * receiver only if it is not already registered, so repeated starts do not stack
	 * registrations. The UI is then refreshed from whatever service state is already known.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		//Update the player UI.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then tears down
	 * everything onStart set up. Dropping trackTitleView and seekBar makes the next start look the
	 * views up again and refresh the title.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Radio6028_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if(metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		stopBlinking();
		if(serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * The list travels through the manager's static setter, which must happen before the SAVE
	 * intent starts.
	 */
	private void savePlaylist()
	{
		//Call the PlaylistManager.
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.action.SAVE",
			null,
			this,
			Radio6028_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio6028_playlist.json");
		Radio6028_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the row as its item id and a group id that onContextItemSelected maps to an
	 * action. Track info is offered only when the row has an item, and the ringtone entry also
	 * requires isNotGsmPhone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null
			&& playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && this.isNotGsmPhone())
			{
				menu.add(1,
					position,
					0,
					getString(R.string.audio_context_menu_ringtone));
			}
			if(notificationMenuEnabled)
			{
				menu.add(2,
					position,
					0,
					getString(R.string.audio_context_menu_notification_sound));
			}
			if(alarmMenuEnabled)
			{
				menu.add(3,
					position,
					0,
					getString(R.string.audio_context_menu_alarm_sound));
			}
			if(shareMenuEnabled)
			{
				menu.add(4,
					position,
					0,
					getString(R.string.audio_context_menu_share));
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int themeColor)
	{
		// -1 means no swatch, so the control bar keeps its background; the theme color is applied
		// either way.
		if(swatch != -1)
		{
			toolbarColor = swatch;
			LinearLayout audioControls = (LinearLayout)findViewById(R.id.music_controls);
			if(audioControls != null)
			{
				audioControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		switch(requestCode)
		{
		case PERMISSION_WRITE_SETTINGS:
			if(canWriteSettings())
			{
				// Continues only when both a sound type and a row are still waiting; otherwise
				// access is checked but no sound is set.
				if(pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					setAudioWithPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else //Did not get the necessary permission.
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors player broadcasts onto the control bar and list, but only while the service owns
	 * this list; broadcasts about another list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isPlayingPlaylist())
			{
				return;
			}
			if("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be an exact PlaybackState name. Preparing resets time
				// to 0:00 and shows pause, Stopped resets the bar and clears the title, Playing
				// restarts the progress loop, and Paused starts blinking.
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
				case Preparing:
					if(audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared only when it is not already the no_track text.
					if(statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change so per-row playing and paused
				// indicators follow the player.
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
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION",
						0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION",
						0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track label; while the player is stopped any other
				// text is blanked, unless the current status already reads no_track.
				if(title == null
					|| title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with files on disk and with player state off the main thread,
	 * returning whether anything changed; onPostExecute then redraws the rows. The activity field
	 * must be assigned before execute. Without a bound player only the file checks run.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio6028 activity;

		@Override
		protected Object doInBackground(Object ... params)
		{
			boolean changed = false;
			if(activity.playlist == null
				|| activity.audioCacheService == null)
			{
				if(activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return changed;
			}
			boolean allowCaching = NetworkState.isStorageAvailable();
			boolean allowDownloads = NetworkState.isDownloadAllowed();
			if(activity.audioService != null)
			{
				boolean isPlaylistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem()
					: AudioItem.empty();
				int size = activity.playlist.size();
				// The loop stops early once the task is cancelled; rows with no item are skipped.
				for(int i = 0; i < size
					&& !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if(item == null)
					{
						continue;
					}
					String url = item.uri;
					boolean isActiveTrack = item.isSameAs(currentItem);
					//Make sure the cache is updated for all items!
					if(activity.audioCacheService.isTracked(url))
					{
						//Use the cached file, or reset to not cached
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

						// A record marked downloaded whose file name is missing, whose file is
						// gone, or where storage is unavailable loses its downloaded flag.
						if(cacheItem.downloaded)
						{
							boolean isCacheResolved = allowCaching
								&& activity.audioCacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0
								&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							//Did we have a file name? Does the file exist?
							if(!isCacheResolved)
							{
								changed = true;
								activity.audioCacheService.setItemDownloaded(url, false);
							}
						}
						else if(cacheItem.state == CacheState.DOWNLOADED)
						{
							boolean isCacheResolved = allowCaching
								&& activity.audioCacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0
								&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							if(isCacheResolved)
							{
								changed = true;
								activity.audioCacheService.setItemDownloaded(url, true);
							}
							else
							{
								changed = true;
								activity.audioCacheService.setItemStatus(url, CacheState.NONE);
							}
						}
						//Now resolve if this is queued, or if it's playing but this isn't the active playlist

						CacheState state = cacheItem.state;
						// Queued items start downloading only when downloads are allowed and the
						// item is downloadable and not a live stream.
						if(allowDownloads && state == CacheState.QUEUED)
						{
							if(item.isDownloadable() && !item.type.isLiveStream())
							{
								activity.audioCacheService.download(item.uri);
							}
						}
						else if(state == CacheState.PLAYING
							|| state == CacheState.STREAMING)
						{
							if(!isPlaylistActive
								|| !isActiveTrack)
							{
								changed = true;
								activity.audioCacheService.setItemStatus(url,
									CacheState.STOPPED);
							}
						}
					}
					// The active track's record follows the player: STREAMING or PLAYING while
					// sounding, PAUSED while paused; other player states leave it alone.
					if(isPlaylistActive)
					{
						if(isActiveTrack)
						{
							if(activity.audioService.isPlaying())
							{
								changed = true;
								CacheState state = activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;
								activity.audioCacheService.setItemStatus(url,
									state);
							}
							else if(activity.audioService.isPaused())
							{
								changed = true;
								activity.audioCacheService.setItemStatus(url,
									CacheState.PAUSED);
							}
						}
					}
				}
			}
			else
			{
				int size = activity.playlist.size();
				for(int i = 0; i < size
					&& !isCancelled(); i++)
				{
					AudioItem item = activity.playlist.getItem(i);
					if(item == null)
					{
						continue;
					}
					String url = item.uri;
					//Make sure the cache is updated for all items!
					if(activity.audioCacheService.isTracked(url))
					{
						//Use the cached file, or reset to not cached
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

						if(cacheItem.downloaded)
						{
							boolean isCacheResolved = allowCaching
								&& activity.audioCacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0
								&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							//Did we have a file name? Does the file exist?
							if(!isCacheResolved)
							{
								changed = true;
								activity.audioCacheService.setItemDownloaded(url, false);
							}
						}
						else if(cacheItem.state == CacheState.DOWNLOADED)
						{
							boolean isCacheResolved = allowCaching
								&& activity.audioCacheService != null
								&& cacheItem.fileName != null
								&& cacheItem.fileName.length() > 0
								&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
							if(isCacheResolved)
							{
								changed = true;
								activity.audioCacheService.setItemDownloaded(url, true);
							}
							else
							{
								changed = true;
								activity.audioCacheService.setItemStatus(url, CacheState.NONE);
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled()
		{
		}

		//notify data changed
		@Override
		protected void onPostExecute(Object completed)
		{
			// The result is unboxed; rows are redrawn only if the task finished uncancelled,
			// something changed, and the list still exists.
			Boolean condition = (Boolean)completed;
			if(!isCancelled()
				&& condition
				&& activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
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
	 * Applies playlist manager results. A loaded or expanded list replaces this screen's list,
	 * takes the stored modes, is merged with the player's list and drawn. A missing saved list
	 * triggers expansion, and errors only stop the spinner for expansion failures.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean autoStartPlaylist = false;
				// Decided against the previous list, before it is replaced: the player gets the
				// new list only if it had none or held the same playlist.
				if(audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					autoStartPlaylist = true;
				}
				// Each arriving list takes the stored REPEAT_MODE and shuffle from
				// getPlaylistMode, so the modes stored with the loaded list are overwritten.
				RepeatMode repeatMode = getStoredRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio6028_PlaylistManager.getCurrentPlaylist();
				if(playlist != null)
				{
					Radio6028.this.playlist = playlist;
					Radio6028.this.playlist.repeatMode = repeatMode;
					Radio6028.this.playlist.shuffleMode = shuffleMode;
					//Merge the audio service playlist with the new local playlist
					unifyWithAudioServicePlaylist(Radio6028.this.playlist);
					refreshPlaylistView();
					// Writes the merged list back to the playlist file.
					savePlaylist();
					if(autoStartPlaylist)
					{
						audioService.setPlaylist(Radio6028.this.playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if(audioService != null
						&& isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//No playlist could be loaded, so expand it.
				expandPlaylist();
			}
			else if("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same flow as a load, but without savePlaylist; expandPlaylist already asked the
				// manager to save after expanding.
				boolean autoStartPlaylist = false;
				if(audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					autoStartPlaylist = true;
				}
				RepeatMode repeatMode = getStoredRepeatMode();
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist playlist = Radio6028_PlaylistManager.getCurrentPlaylist();
				if(playlist != null)
				{
					Radio6028.this.playlist = playlist;
					Radio6028.this.playlist.repeatMode = repeatMode;
					Radio6028.this.playlist.shuffleMode = shuffleMode;
					//Merge the audio service playlist with the new local playlist
					unifyWithAudioServicePlaylist(Radio6028.this.playlist);
					refreshPlaylistView();
					if(autoStartPlaylist)
					{
						audioService.setPlaylist(Radio6028.this.playlist);
						audioService.playerType = 3;
					}
				}
				// The update is done. Stop animating the refresh icon.
				hideRefreshItem();
			}
			else if("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev130378.app158042.Radio6028.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String rawStatus = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
				if(rawStatus != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING hides the spinner, since loading and saving errors leave it
					// unchanged.
					PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
					switch(status)
					{
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

}
