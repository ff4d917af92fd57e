/*
 * Shows a radio playlist in a list and drives a bound playback service through intents, mirroring
 * the service's state back into a small control bar of buttons, a title and a time readout.
 * onStart binds the service and registers local receivers for playback, ringtone and
 * playlist-manager broadcasts, and onStop unbinds and unregisters all of them. The playlist is
 * either built straight from resource arrays or, when expandable, loaded and expanded by a
 * separate playlist-manager service that answers by broadcast and is handed playlists through a
 * static setter. Row context menus lead to ringtone setting behind permission prompts, sharing,
 * cache downloads and a track-info dialog filled by async tasks, while shuffle and repeat modes
 * persist in shared preferences.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so list rows call back into playTrack and onCreateItemContextMenu here.
 */
public class Radio31984 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// constants
	private static final int RETRIEVING_TRACK_INFO_DIALOG = 3;
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They share numbers with the
	 * permission request codes below (3 appears in both), but dialog ids and request codes are
	 * separate spaces and never meet.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Result code for the system write-settings screen; onActivityResult checks it before resuming
	 * a pending sound assignment.
	 */
	private static final int REQUEST_CODE_CHANGE_WRITE_SETTINGS = 50;
	/**
	 * Actions that AudioServiceReceiver is registered for on the local broadcast manager in
	 * onStart.
	 */
	private static final String STATE_CHANGED_BROADCAST = "com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED";
	private static final String POSITION_CHANGED_BROADCAST = "com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String TRACK_CHANGED_BROADCAST = "com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED";
	private static final String ERROR_BROADCAST = "com.mivorio.dev130378.app158042.broadcast.ERROR";

	/**
	 * The list shown on screen. It can be swapped for the service's own instance when both
	 * describe the same playlist, or for the manager's freshly loaded or expanded one.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; the reference can
	 * itself be null, so most uses check it first.
	 */
	private AudioService audioService;
	/**
	 * True while the track-info dialog content is meant to be visible; saved across recreation and
	 * cleared by the dialog's OK button or cancel.
	 */
	boolean showingTrackInfo;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Address of the last stream whose info fetch failed; onPrepareDialog skips a new fetch for
	 * that same address. Written from a task callback, hence volatile, and saved under
	 * "LastBad7Html".
	 */
	volatile String lastHtml;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private Callbacks pendingLoader;
	private PlaylistCacheTask playlistCacheTask;
	private boolean playFirstOnConnect;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is consumed
	 * once, either in onServiceConnected or in refreshList, whichever first has both a playlist
	 * and a service.
	 */
	private int autoPlayTrack;
	/**
	 * Set as soon as bindService is called so a second onStart before the connection arrives does
	 * not bind again; onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding;
	private boolean retainingInstance;
	private SeekBar seekBar;
	String trackInfoTitle;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeCurrentView;
	/**
	 * Remember which sound type (request code 1 to 3) and which row a ringtone action is for,
	 * across the permission dialog, the system permission prompt and the settings screen. -1 means
	 * nothing pending, and every outcome resets both.
	 */
	private int pendingRequestCode;
	private int pendingItemIndex;
	private PlayerType playerType;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast;
	/**
	 * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
	 * when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	private int toolbarColor;
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; set true for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	int appNameResId;
	private int textColor;
	private int accentColor;
	private int initialRotation;

	private static boolean enabled = true;
	/**
	 * One checker shared by all instances, used by isParentReachable.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

	private boolean serviceBound;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean showShareAction;
	private boolean playlistExpandable;
	/**
	 * Flipped by the blink runnable on each run, so the time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean titleBlinkVisible;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread where dialogs may be shown.
	 */
	private final Handler uiHandler = new Handler();

	// file/ringtone permissions
	private static final int READ_PERMISSION_RINGTONE_REQUEST = 1;
	/**
	 * These request codes double as sound-type selectors: setAsSoundWithPermission and
	 * onRequestPermissionsResult map 1, 2 and 3 to ringtone, notification and alarm.
	 */
	private static final int READ_PERMISSION_NOTIFICATION_REQUEST = 2;
	private static final int READ_PERMISSION_ALARM_REQUEST = 3;

	/**
	 * Sets defaults before onCreate: -1 marks the app-name resource, pending request, pending row,
	 * rotation and auto-play track as unset, and both colors start as white with alpha 0xdf until
	 * applyThemeColor replaces them.
	 */
	public Radio31984() {
		appNameResId = -1;
		serviceBound = false;
		pendingRequestCode = -1;
		pendingItemIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		textColor = 0xdfffffff;
		accentColor = 0xdfffffff;
		serviceBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		showShareAction = true;
		titleBlinkVisible = false;
		initialRotation = -1;
		autoPlayTrack = -1;
	}

	/**
	 * Receives the playback service binding, reconciles the shown playlist with the one the
	 * service holds, and starts any requested auto-play once both are present.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder, and serviceReference.get() may yield null,
			// which is why the steps below check audioService again.
			ServiceBinder<AudioService> b = (ServiceBinder<AudioService>) binder;
			audioService = b.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// if the service didn't have a playlist, give it ours
			// otherwise set ours to service's and refresh ours
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds a non-empty playlist that is the same playlist,
				// so this activity adopts the service's instance to share its current index and
				// state; it holds a non-empty but different playlist, so both are left alone; or
				// it holds none or an empty one, so ours is handed over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// playerType 3 is set on the service wherever a playlist is handed over,
						// matching the PLAYER_TYPE extra of 3 sent in the play and start intents.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A launch-intent track takes precedence over playFirstOnConnect, and both are
				// cleared so refreshList does not start playback a second time. For example,
				// AutoPlayTrack 2 plays index 2, then autoPlayTrack becomes -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else {
					if (playFirstOnConnect) {
						playTrack(0);
						playFirstOnConnect = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and, for ringtones, that the device has telephony. It then hands
	 * the item, the playlist folder and the RingtoneManager type to SetRingtoneService. Each
	 * failed check ends in a long toast naming the problem.
	 */
	private void setAsSound(int fromItem, int forType) {
		String format;
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				String folder = null;
				if (playlist.isValidIndex(fromItem)) {
					item = playlist.getItem(fromItem);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						format = getString(R.string.unable_to_set_live_stream, getSoundTypeName(forType));
						Toast.makeText(this, format, Toast.LENGTH_LONG).show();
					} else {
						// Ringtones are refused on devices whose phone type is none; notification
						// and alarm sounds pass this check.
						if (!isPhone() && forType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
							folder = playlist.folder;
							intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", folder);
							intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", forType);
							startService(intent);
						}
					}
				} else {
					format = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, format, Toast.LENGTH_LONG).show();
				}
			} else {
				format = getString(R.string.error_no_playlist);
				Toast.makeText(this, format, Toast.LENGTH_LONG).show();
			}
		} else {
			// external storage isn't available
			format = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(forType));

			Toast.makeText(this, format, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Receives the audio cache service binding; once connected the service is pointed at
	 * audio_cache.dat before loadAndMerge is given this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder<AudioCacheService> b = (ServiceBinder<AudioCacheService>) binder;
			audioCacheService = b.serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.switchCacheFile("audio_cache.dat");

			audioCacheService.loadAndMerge("Radio31984_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Dropping pendingLoader with the connection keeps a later reconnect from reusing it.
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three sound types.
	 */
	private String getSoundTypeName(int type) {
		int stringId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * The pending fields are stored first because the dialog and the system permission result
	 * arrive later and read them. Three paths follow: storage permission already granted acts at
	 * once and clears pending state; a rationale is due, so an explanation dialog runs whose OK
	 * starts the system request; otherwise the system request starts directly. Denied and granted
	 * results land in onRequestPermissionsResult under the same request code.
	 */
	private void setAsSoundWithPermission(int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingItemIndex = item;

		int permCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The check is for WRITE_EXTERNAL_STORAGE, the same permission the requests below ask for.
		if (permCheck != PackageManager.PERMISSION_GRANTED) {
			// no permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The system request uses pendingRequestCode, which equals the requestCode
						// argument set at the top of this method.
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// show Android dialog asking for permission
							ActivityCompat.requestPermissions(Radio31984.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// we already have permission
			switch (requestCode) {
			// Request codes other than 1 to 3 do nothing here, but the pending fields are still
			// cleared below.
			case READ_PERMISSION_RINGTONE_REQUEST:
				setAsSound(item, RingtoneManager.TYPE_RINGTONE);
				break;
			case READ_PERMISSION_NOTIFICATION_REQUEST:
				setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case READ_PERMISSION_ALARM_REQUEST:
				setAsSound(item, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Menu item ids are playlist row positions (onCreateItemContextMenu adds them that way), and
	 * the group id picks the action. Groups 1 to 4 act only when their feature flag is on; when it
	 * is off the switch breaks and true is still returned below. An id of -1 goes straight to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		String error = null;

		// getItemId returns the row position given in menu.add, so id is used directly as a
		// playlist index below.
		final int id = item.getItemId();
		if (id != -1) {
			final int group = item.getGroupId();
			switch (group) {
			case 1:
				// ringtone
				if (ringtoneEnabled) {
					// Write-settings access is checked first; canWriteSettings is true below API
					// 23. Without it the settings screen is opened and onActivityResult resumes
					// with the same request code and row.
					if (canWriteSettings()) {
						setAsSoundWithPermission(READ_PERMISSION_RINGTONE_REQUEST, id);
					} else {
						promptWriteSettings(READ_PERMISSION_RINGTONE_REQUEST, id);
					}

					return true;
				}
				break;
			case 2:
				// notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(READ_PERMISSION_NOTIFICATION_REQUEST, id);
					} else {
						promptWriteSettings(READ_PERMISSION_NOTIFICATION_REQUEST, id);
					}

					return true;
				}
				break;
			case 3:
				// alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(READ_PERMISSION_ALARM_REQUEST, id);
					} else {
						promptWriteSettings(READ_PERMISSION_ALARM_REQUEST, id);
					}

					return true;
				}
				break;
			case 4:
				// share song
				if (shareEnabled) {
					// Without a playlist or item an error toast is shown and the method still
					// reaches the final return true.
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String textToShare = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns "" for an item with neither title nor
							// address, so the app name is shared instead.
							if (textToShare.length() == 0) {
								textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
						} else {
							error = getString(R.string.error_could_not_get_selected_item);
						}
					} else {
						error = getString(R.string.error_no_playlist);
					}

					if (error != null) {
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6:
				// track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();

						// Setting the pending item before showDialog matters: onPrepareDialog for
						// this id reads it to start the info fetch.
						pendingTrackItem = audioItem;
						showDialog(RETRIEVING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			case 11:
				// download with autoplay
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// set up the intent for the PendingIntent to play the selected track
						final Playlist currentPlaylist = playlist;
						final String trackName = audioItem.title;

						// Fresh request codes keep each download's PendingIntent separate. With
						// flags 0, a PendingIntent whose intent and request code match an existing
						// one is reused with its old extras, so a second download could otherwise
						// play the earlier track index.
						final int pendingIntentRequestCode = IdGenerator.next();
						Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX", Radio31984_PlaylistManager.getActionPrefix());
						if (trackName != null && !trackName.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", trackName);
						}
						// attach the PendingIntent that loads the playlist
						final Intent loadPlaylistIntent = Radio31984_PlaylistManager.createLoadIntent(Radio31984.this, "Radio31984_playlist.json");
						// The play intent carries a second PendingIntent that starts the playlist
						// manager's load of Radio31984_playlist.json, plus the manager's action
						// prefix.
						playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio31984.this, IdGenerator.next(), loadPlaylistIntent, 0));
						final PendingIntent pendingIntent = PendingIntent.getService(Radio31984.this, pendingIntentRequestCode, playIntent, 0);

						if (pendingIntent != null) {
							// With the cache service bound the download is queued directly with
							// the autoplay PendingIntent; otherwise the cache service is started
							// with a DOWNLOAD intent carrying the same address and PendingIntent
							// as extras.
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								// set up the intent for downloading the file
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
								// attach playback intent to download intent
								downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

							return true;
						}
					}
				}
				return true;
			case 12:
				// queue for cache/download
				if (playlist != null) {
					// Same as group 11 but without autoplay; live streams and items that are not
					// downloadable are ignored silently.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							// set up the intent for downloading the file
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				return true;
			case 13:
				if (playlist != null) {
					// Cancelling needs a bound cache service; there is no intent fallback as there
					// is for downloads.
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				return true;
			case 14:
			// Groups 14 and 15 both start playback of the row.
			case 15:
				// start item playback
				playTrack(id);
				{
					getEventName();
					getActivityTitleForAnalytics();
				}
				return true;
			// Pause and stop act only when the service holds this playlist and the row is its
			// current index; other rows are ignored without feedback.
			case 16:
				// pause item playback
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 17:
				// stop item playback
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case 18:
				// restart item playback
				if (audioService != null && playlist != null) {
					// The current row of the service's playlist is rewound to 0 and its stored
					// progress reset; any other row only has its stored progress reset, which
					// needs a bound cache service. The adapter refreshes when either happened so
					// row progress redraws.
					boolean wasPlaying = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(id), 0);
						}
						wasPlaying = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(id), 0);
						wasPlaying = true;
					}

					if (wasPlaying) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			case 19:
				// remove from cache
				if (playlist != null) {
					// Deletion uses the bound cache service when present and otherwise starts it
					// with a DELETE intent for the item's address.
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCacheFile(audioItem.uri);
						} else {
							// set up the intent for deleting the file
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
							startService(downloadIntent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Example: title "Song", album "Best", year "1999", no artist gives "Song (Best, 1999)"; a
	 * stream then appends a space and its address. Without a title the address alone is used. The
	 * result is wrapped in listening_to; a null item, or one without title and address, gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String format;
		StringBuilder txt = new StringBuilder();
		if (item != null) {
			// if title is known, show it
			String value = item.title;
			if (value != null && value.length() > 0) {
				txt.append(value);

				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					boolean hasMore = false;
					txt.append(" (");
					if (hasAlbum) {
						txt.append(album);
						hasMore = true;
					}
					if (hasArtist) {
						if (hasMore) {
							txt.append(", ");
						}
						txt.append(artist);
						hasMore = true;
					}
					if (hasYear) {
						if (hasMore) {
							txt.append(", ");
						}
						txt.append(year);
						hasMore = true;
					}
					txt.append(")");
				}

				// also show the stream address for streams
				if (item.hasShareableUrl()) {
					// txt already holds the title at this point, so the address is always preceded
					// by a space.
					if (txt.length() > 0) {
						txt.append(" ");
					}
					txt.append(item.uri);
				}
			} else {
				value = item.uri;
				if (value != null && value.length() > 0) {
					txt.append(item.uri);
				}
			}
		}

		format = txt.length() > 0 ? getString(R.string.listening_to, txt.toString()) : "";

		return format;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED adopts the manager's playlist, reapplies the
	 * preference modes, syncs the service, refreshes the list and saves; NOT_LOADED starts an
	 * expansion; EXPANDED does the same as LOADED without saving and then stops the refresh
	 * animation; ERROR stops the animation only for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares against the previous list:
				// the service counts as following this activity when it has no playlist or the
				// same playlist.
				boolean playlistIsFromService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio31984_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Repeat comes from getRepeatMode and shuffle from getShuffleMode, so modes
					// stored in the loaded file do not carry over.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setCurrentPlaylistFor may already hand the new list to the service; the
					// later setPlaylist applies again when the service was following the old list.
					setCurrentPlaylistFor(playlist);
					refreshList();
					// Writes the loaded playlist, with the reapplied modes, back through the
					// manager.
					savePlaylist();

					if (playlistIsFromService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand playlist
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the LOADED branch, but the expansion path does not save here; the expand
				// intent already asks the manager to save after expanding.
				boolean playlistIsFromService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio31984_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setCurrentPlaylistFor(playlist);
					refreshList();

					if (playlistIsFromService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
				if (statusString == null) {
					return;
				}
				// The STATUS extra must be a PlaylistStatus constant name; an unknown name makes
				// valueOf throw.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					// stop animation
					hideRefreshProgress();
					break;
				case ERROR_LOADING:
				case ERROR_SAVING:
				default:
					break;
				}
			}
		}
	}

	/**
	 * Turns playback service broadcasts into control-bar updates. Every broadcast is ignored
	 * unless the service is playing this activity's playlist, so another list's playback never
	 * changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if (STATE_CHANGED_BROADCAST.equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw. After any state the adapter is refreshed so row indicators
				// follow the new state.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A "no track" title survives a stop; any other title is cleared.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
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
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if (POSITION_CHANGED_BROADCAST.equals(action)) {
				if (seekBar != null) {
					// SEEK_POSITION, default 0, is used both as seek-bar progress and as the
					// formatted time.
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track. Non-empty text is blanked while the
				// service is stopped unless the title already reads no_track; for example, Stopped
				// with title "Song" turns the title into "".
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (TRACK_CHANGED_BROADCAST.equals(action)) {
			} else if (ERROR_BROADCAST.equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Does nothing unless the service plays this playlist. A position of -1 shows "0:00", and
	 * while playing a progress update is scheduled one second later. The title is read from the
	 * service only when trackTitleView is null, which happens after onStop or playTrack has
	 * dropped it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				// getPosition returns -1 when no position is known.
				String timeString = seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00";
				setTimeText(timeString);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Refreshes the position every second and reschedules itself only while the service reports
	 * playing, so the loop ends on pause or stop. It writes to the seek bar when one is cached and
	 * otherwise to the time text alone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000); // 1 second
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000); // 1 second
				}
			}
		}
	};

	/**
	 * Each run flips the time text between visible and invisible; stopBlinking forces it back to
	 * visible.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	/**
	 * Stops only when the time view exists, since the visibility reset below needs it.
	 */
	private void stopBlinking() {
		if (blinkRunner != null && timeCurrentView != null) {
			blinkRunner.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar and the views below are looked up lazily because onStop drops the cached
	 * references; the next call finds them again.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void setTimeText(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so saved state and the Stopped and
	 * text-changed handlers still see the last title.
	 */
	private void setTrackTitle(String statusString) {
		statusText = statusString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusString);
		}
	}

	/**
	 * Compares with isSamePlaylist rather than identity, so a reloaded copy of the same playlist
	 * still counts as playing here.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A request to show pause is overridden when the service plays a different list. Play and
	 * pause are kept mutually exclusive: one is GONE while the other is VISIBLE.
	 */
	private void updatePlayPauseButtons(boolean show) {
		// show the pause button only while this playlist is playing
		if (show) {
			show = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist (often the same
	 * object), persists its name under PLAYLIST_MODE with a synchronous commit, and toasts a
	 * non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// persist value
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist onScreenPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (onScreenPlaylist != null) {
			onScreenPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Precedence: stored preference, then the shown playlist's mode, then the service's, then
	 * SEQUENTIAL. For example, with no stored value, no playlist and no service the result is
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedMode = prefs.getString("PLAYLIST_MODE", null);
			if (storedMode != null) {
				mode = Playlist.ShuffleMode.valueOf(storedMode);
			}
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Unlike shuffle, repeat falls back straight to OFF with no playlist or service lookup: no
	 * stored value gives OFF, and "ALL_TRACKS" gives ALL_TRACKS.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	// hands the loaded playlist to the service, keeping the service's current track
	private void setCurrentPlaylistFor(Playlist newPlaylist) {
		// When the service has no playlist, the new one is handed over directly. When it already
		// holds this exact object, only the playback state is copied. When it holds a different
		// playlist, nothing is handed over and it keeps playing its own.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is kept if it still points at the item being
					// played; otherwise the item is searched in the new list by identity, then by
					// address. For example, index 4 while the playing item now sits at 2 in the
					// new list gives setCurrentIndex(2).
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state so rows draw the right
				// indicator.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Pushes the mode to the service through setRepeatMode, sets it on the shown playlist and
	 * persists its name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, the
	 * recycler view and layout manager exist before any refreshList call, and restored flags are
	 * read before the playlist source is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio31984_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// With an inflated id of NO_ID the inflated root keeps the id from its own layout.
			viewStub.setInflatedId(ViewStub.NO_ID);
			View v = viewStub.inflate();
			if (v == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Looked up after the stub is inflated so the views from radio_controls are found.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; a null result would fail at setHasFixedSize.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean playlistExists;
		// playlistExists is set from the saved track-info flag or a pending info item; it only
		// selects the load age below.
		if (savedInstanceState != null) {
			// Restore from last state
			playlistExists = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = playlistExists;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				playlistExists = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			playlistExists = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;

		// When the manager is not already loading, an expandable playlist is loaded through the
		// manager and any other is built directly from resources. When it is loading, the activity
		// waits for its broadcast and shows progress if it is expanding.
		if (!Radio31984_PlaylistManager.isLoading(this)) {
			// build playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31984_track_types, R.array.Radio31984_track_files);

			// The load max age is 0 when restoring with the info dialog or a pending info item,
			// else 1000*60*60*24 = 86,400,000 ms, one day.
			if (playlistExpandable) {
				// let the playlist manager load the saved playlist
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || playlistExists ? 0 : 1000 * 60 * 60 * 24);
			} else {
				// build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio31984/radio_playlist_158042_130378_31984";
				Playlist.PlaylistExpander wipExpander = expander.fromResources(this, R.array.Radio31984_track_files, R.array.Radio31984_track_titles,
						R.array.Radio31984_track_descriptions, R.array.Radio31984_track_types);
				wipExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				wipExpander.shuffleMode = getShuffleMode();
				wipExpander.repeatMode = Playlist.RepeatMode.OFF;
				wipExpander.ownerClassName = getClass().getName();
				Playlist wipPlaylist = wipExpander.build();
				playlist = wipPlaylist;
				refreshList();
			}
		} else {
			// On a fresh start the expandable flags are recomputed; after recreation they came
			// from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31984_track_types, R.array.Radio31984_track_files);
				needRefreshAction = playlistExpandable;
			}

			// if the Playlist manager is expanding the playlist, show progress
			if (Radio31984_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		// initialize rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation at creation is kept in initialRotation.
		if (display != null) {
			initialRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	/**
	 * The playlist must be set on the manager before startService so it is in place when the SAVE
	 * intent is handled.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.action.SAVE", null, this,
				Radio31984_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio31984_playlist.json");
		// hand the playlist to the manager statically
		Radio31984_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is promoted to an always-visible action when showShareAction is set and removed
	 * otherwise; refresh is kept only when needRefreshAction is set, and a refresh progress
	 * requested earlier is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shuffle items set the mode but leave handled false so the superclass also sees them; repeat
	 * items count as handled only when a playlist exists. Unhandled items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// List position and playback state are saved before the playlist is rebuilt by expansion.
		case R.id.refresh:
			// force re-expansion of audio list
			savePlaybackState();

			expandPlaylist();

			{
				// analytics
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			// share song
			{
				// The service's now-playing text is preferred unless it equals no_track, and a
				// shareable address is appended. For example, "Song" plus an address gives
				// listening_to("Song"), a space, then the address. Without a current track the
				// shown playlist's current item is used, and the app name is the last fallback.
				String textToShare = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String audioText = audioService.getNowPlayingText();
					if (audioText != null && audioText.length() > 0 && !audioText.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, audioText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += audioItem.uri;
					}
				} else {
					// the service isn't playing anything, use the playlist's current item
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						textToShare = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
				startActivity(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio31984_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Saves list position and playback state on each pause, and clears the flag set by
	 * onRetainCustomNonConfigurationInstance.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPause() {
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED starts another
	 * expansion, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// refresh list if it's expandable
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio31984_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long preferredAge = 1000 * 60 * 60 * 24;
				loadPlaylist(preferredAge);
			}
		}
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * After the settings screen, a still-pending action continues into the storage-permission step
	 * if write access is now granted; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CHANGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The row comes from pendingItemIndex, since the result carries only the request code; a
	 * denial does nothing beyond clearing the pending fields.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case READ_PERMISSION_RINGTONE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case READ_PERMISSION_NOTIFICATION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case READ_PERMISSION_ALARM_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including ones passed to the superclass.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 with no playlist.
	 * Previous and next go to the service when it plays this list and otherwise just move the
	 * shown playlist's cursor and redraw rows. Shuffle toggles, and repeat cycles OFF to ONE_TRACK
	 * to ALL_TRACKS to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	/**
	 * Keys mirror the ones read in onCreate; the description scroll position is captured only
	 * while the info dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The player type is reread from preferences on each start. Binding happens once through the
	 * two flags, and receivers are registered only while their fields are null, pairing with
	 * onStop, which unregisters them and nulls the fields.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// retrieve player type as it may have changed
		playerType = PodcastPreferences.getPlayerType(this);

		// bind service for playback
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(STATE_CHANGED_BROADCAST);
			intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
			intentFilter.addAction(POSITION_CHANGED_BROADCAST);
			intentFilter.addAction(TRACK_CHANGED_BROADCAST);
			intentFilter.addAction(ERROR_BROADCAST);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// If the service is not yet connected this does nothing; onServiceConnected updates the UI
		// later.
		updatePlaybackUi();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the max age in milliseconds.
	 */
	private void loadPlaylist(long preferredMaxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.action.LOAD", null, this, Radio31984_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio31984_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", preferredMaxAgeMillis);
		startService(intent);
	}

	/**
	 * Saves the expandable playlist unless a save is already running, cancels the cache task,
	 * unbinds, unregisters the receivers and resets the blinking and refresh UI.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save playlist
		if (playlistExpandable && !Radio31984_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// kill playlist cache task
		if (playlistCacheTask != null) {
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}

		// A bind still in progress is undone too, since bindService was already called for it.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopBlinking();

		// Dropped so the lazy lookups find fresh views after the activity is visible again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the controls' background unchanged; the title color is applied either
	 * way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(titleColor);
	}

	// colors the player controls; -1 takes the color from the toolbar theme
	private void applyThemeColor(int color) {
		// With -1 the text color comes from the toolbar theme; if that attribute is missing (0),
		// textColor keeps its previous value. The tint color is derived from textColor the same
		// way.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		accentColor = textColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Expands the refresh action view now if the menu item exists; otherwise records the request
	 * so onCreateOptionsMenu can show it.
	 */
	private void showRefreshProgress() {
		boolean showProgressWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgressWhenReady = false;
		}
		startProgressWhenReady = showProgressWhenReady;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index in the activity's private preferences; refreshList reads
	 * listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A running info task is cancelled so its callback does not show a dialog on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * A named preferences file holding shuffle and repeat modes, separate from the
	 * activity-private preferences used for list position; mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", 0);
	}

	/**
	 * Below API 23 write-settings access is assumed granted.
	 */
	private boolean canWriteSettings() {
		boolean isAllowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			isAllowed = Settings.System.canWrite(this);
		}
		return isAllowed;
	}

	// checks whether the device has telephony
	private boolean isPhone() {
		// A missing TelephonyManager still counts as a phone.
		boolean isOnPhone = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			isOnPhone = false;
		}
		return isOnPhone;
	}

	/**
	 * Stores the pending action, then explains why write-settings access is needed; OK opens the
	 * system screen for this package and its result arrives in onActivityResult under code 50,
	 * while cancel or the negative button drop the pending action.
	 */
	private void promptWriteSettings(int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingItemIndex = item;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
					startActivityForResult(intent, REQUEST_CODE_CHANGE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Hands the manager a freshly built base playlist plus the four resource array ids, and asks
	 * it to save after expanding. Progress shows until an EXPANDED or ERROR_EXPANDING broadcast,
	 * or onStop, hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Radio31984_PlaylistManager.class);
		// create playlist expander object
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio31984/radio_playlist_158042_130378_31984";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// hand the playlist to the manager statically
		Radio31984_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31984_track_files);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31984_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31984_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31984_track_types);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio31984_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// start service for expansion
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
	 * row. If the service is connected it consumes any pending auto-play, starting playback only
	 * when the service is stopped, or paused on another playlist. For example, with autoPlayTrack
	 * 3 while another list plays, nothing starts but autoPlayTrack still resets to -1.
	 */
	protected void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31984));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Service may have connected before list was ready
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canChangePlayback = audioService.isStopped();
				if (canChangePlayback || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no auto-play pending and playFirstOnConnect unset, the method ends here.
				if (!playFirstOnConnect) {
					return;
				}
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canChangePlayback = audioService.isStopped();
				if (canChangePlayback || (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back or an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String permission, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(permission).
			setPositiveButton(android.R.string.ok, listener).
			setNegativeButton(android.R.string.cancel, listener).
			setOnCancelListener(cancelListener).
			create().
			show();
	}

	/**
	 * Managed dialogs are created once per id and prepared on each showDialog; removeDialog
	 * discards the progress dialog so a fresh one is built for the next request.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case RETRIEVING_TRACK_INFO_DIALOG:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and clears the pending item, but
			// only while a task is running.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
					}
				}
			});
			dialog = progress;
			break;
		case TRACK_INFO_DIALOG:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int whichButton) {
						showingTrackInfo = false;
					}
				}).
				setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
			dialog = dialogBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Preparing the progress dialog starts the fetch. Streams use StreamInfoTask unless their
	 * address matches the last failed one; files use MetadataLoader for assets and UrlInfoTask
	 * otherwise. Listener callbacks remove the progress dialog and show the info dialog with the
	 * results.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case RETRIEVING_TRACK_INFO_DIALOG:
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				if (item.type.isLiveStream()) {
					// only fetch stream info if the address changed
					if (isDifferentFromLastHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask.DownloadListener trackInfoListener = new StreamInfoTask.DownloadListener() {

							@Override
							public void onResult(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}

							@Override
							public void onError(String url, int code) {
								// Records the failed address so the next request for the same
								// stream skips the fetch.
								lastHtml = item.uri;
							}
						};
						StreamInfoTask task = new StreamInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						// ShoutcastInfo.empty() makes fillTrackInfo fall back to the item's own
						// title with no station details.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener trackInfoListener = new TrackInfoListener() {

						@Override
						public void onTrackInfo(TrackInfo i) {
							// A null result leaves every field null, so title and description fall
							// back to the item's own; description starts null here, so the item's
							// description is used.
							String title = i == null ? null : i.title, album = i == null ? null : i.album, artist = i == null ? null : i.artist, year = i == null ? null : i.year, description = null;
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					// bundled tracks are read from the assets
					if (item.isAsset()) {
						MetadataLoader task = new MetadataLoader(trackInfoListener);
						trackInfoTask = task;
						try {
							String itemUri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							String filename;
							// Asset path example: folder "music" and address "a.mp3" give
							// "music/a.mp3"; a null or empty folder gives "a.mp3".
							if (audioFolder == null || "".equals(audioFolder)) {
								filename = itemUri;
							} else {
								filename = audioFolder + "/" + itemUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog still appears with
							// the item's own data, posted to the UI handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
						}
					} else {
						// get info from the track's address
						UrlInfoTask task = new UrlInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item, for example after recreation without one, the progress
				// dialog is just removed, deferred through the handler so it runs after this
				// prepare call returns.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
						}
					});
				}
			}
			break;
		case TRACK_INFO_DIALOG:
			// Each of the five sections has a heading, a divider line and a text view; all three
			// are shown only when the value is non-empty and are GONE otherwise.
			if (showingTrackInfo) {
				// populate track info
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title falls back to track_has_no_title.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling before layout would have no effect.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A null address gives false, so no fetch is started. For example, lastHtml "a" with address
	 * "a" gives false, and address "b" gives true.
	 */
	private boolean isDifferentFromLastHtml(String actualHtml) {
		boolean isDifferent = actualHtml != null && !actualHtml.equals(lastHtml);
		return isDifferent;
	}

	/**
	 * Task references are cleared at once, since this can be called from a task callback; the
	 * dialog work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// empty() is compared by identity, so only that exact instance counts as empty.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// A non-empty song title is placed under the item title after a blank line, for
			// example "Radio One", an empty line, then "Tune". The details are five lines: online
			// when status is non-zero, current and unique listeners, peak, maximum and bitrate.
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + separator + separator + shoutcastInfo.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise the
	 * service's file path is checked on disk.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Group ids choose the action and the item id carries the row position, which
	 * onContextItemSelected decodes. Only rows with a valid index get a menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone, matching the check in setAsSound.
			if (ringtoneEnabled) {
				if (isPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the shown playlist to the row even when no service is connected. Playback needs both
	 * an adapter item and a service: the playlist is handed over and a PLAY intent with the index
	 * is sent.
	 */
	private void playTrack(int position) {
		Playlist currentPlaylist = playlist;
		int selectedItem = position;
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(selectedItem);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentTrackItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
		if (currentTrackItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updatePlaybackUi reread the now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// syncs the cache states of the playlist's items with the files and the player
	final class PlaylistCacheTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from the background thread.
		 */
		Radio31984 activity;

		/**
		 * Reconciles cache records with files on disk and with playback. With a playback service
		 * the current item's state is also updated; without one only downloaded flags are fixed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() serves as an item that matches no row when the service
					// plays another list.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag without storage or an existing file is
								// cleared. A DOWNLOADED state without the flag gets the flag if
								// the file exists, or drops back to NONE otherwise.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are re-requested when downloads are allowed;
								// PLAYING or STREAMING states left on rows that are not the
								// current item become STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING from the service, or
							// PAUSED; when the service is neither playing nor paused the item is
							// left unchanged.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only downloaded flags are reconciled; consistent
					// records are skipped with continue and every other tracked record counts as a
					// change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemDownloaded(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The result reports whether any cache record changed; onPostExecute redraws the rows
			// only then, and only if the task was not cancelled.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
