/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService that plays it. The
 * playlist is built at once from resource arrays or, when expandable, loaded and expanded by
 * Radio64336_PlaylistManager, whose broadcasts replace it and align its current index with the
 * player. onStart binds the service and registers three local receivers, and onStop undoes both;
 * player broadcasts keep buttons, time and title current. Row context menus show track info, share
 * a track, or set it as a ringtone, notification or alarm sound after permission prompts.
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

import java.io.File;
import java.io.IOException;

/**
 * Receives taps on the play, pause and stop buttons through onClick, and row taps and row context
 * menus through the PlaylistAdapter listener interfaces; refreshList passes this activity to the
 * adapter's constructor.
 */
public class Radio64336
		extends MivorioActivity
	implements  View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuListener {

	/**
	 * Playlist shown in the list. When the bound service already holds a non-empty playlist that
	 * isSamePlaylist accepts, this field is replaced by the service's object, so from then on both
	 * sides change the same instance.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAppNameResId; share fallbacks pass it to
	 * AppInfo.getAppName.
	 */
	int themeIndex = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Row to play as soon as both the playlist and the service are ready, read from the
	 * "AutoPlayTrack" intent extra; -1 means none. Whichever of onServiceConnected and refreshList
	 * consumes it first resets it to -1, so it plays at most once.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * When true and no autoplay index is set, track 0 is played once the service and playlist are
	 * ready; onCreate starts it as false.
	 */
	private boolean autoPlayPending;

	private int toolbarColor;
	/**
	 * textColor and accentColor keep this start value until applyToolbarTheme derives them from
	 * the toolbar theme or a swatch.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private Callbacks pendingCacheLoad;
	/**
	 * Menu group of an outstanding sound request (1 ringtone, 2 notification, 3 alarm); -1 when
	 * nothing is pending. It survives the permission dialogs, the system permission callback and
	 * the write-settings screen, and doubles as the request code.
	 */
	private int pendingPermRequest = -1;
	/**
	 * Playlist row of the outstanding sound request, paired with pendingPermRequest; -1 when
	 * nothing is pending.
	 */
	private int pendingTrackType = -1;
	/**
	 * True when the playlist comes from Radio64336_PlaylistManager instead of the resource arrays;
	 * controls saving in onStop and resyncing in onRestart, and is kept in the instance state.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists; onCreateOptionsMenu
	 * then starts the animation and clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is built, and stays null when the refresh item was removed, so the
	 * animation helpers just record the request.
	 */
	private MenuItem refreshItem;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries in the row context menu
	 * and the checks in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When true the share item is pinned to the toolbar with its icon, otherwise it is removed
	 * from the options menu.
	 */
	private boolean showShareAction = true;
	/**
	 * One Toast reused by showToast, so each shuffle or repeat message updates the same toast
	 * object.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle, kept even when the title view isn't found; saved and
	 * restored so the title survives recreation.
	 */
	private String statusText;

	/**
	 * These strings hold the contents of the track info dialog (id 2). showTrackInfo fills them,
	 * onPrepareDialog shows each optional one only when non-empty, and all are carried through the
	 * saved instance state.
	 */
	String trackInfoShoutcast;

	String trackInfoTitle;

	String trackInfoArtist;

	String trackInfoAlbum;

	String trackInfoYear;

	String trackInfoDescription;

	/**
	 * True while the track info dialog should be visible; cleared by its OK button or cancel, and
	 * used on restore to decide the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * Scroll offset of the info dialog's ScrollView, read in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Root of the info dialog, inflated anew each time onCreateDialog(2) runs.
	 */
	private View trackInfoView;

	private boolean cacheBound;

	/**
	 * audioBound turns true only when the connection is delivered, while bindRequested turns true
	 * as soon as bindService is called. onStart binds only when both are false, and onStop unbinds
	 * when either is true, so a bind still in flight is also released.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	/**
	 * Each receiver is null while unregistered; onStart creates and registers it, onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * URI of the last stream whose info fetch reported an error. isNewBadHtml compares against it
	 * so that stream's info is shown without fetching again; saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows; saved as
	 * "GettingTrackInfo", so a restore brings the dialog flow back.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info task; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	private LocalBroadcastManager localBroadcastManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Current phase of the time blink; each blinkTimer tick applies it and flips it.
	 */
	private boolean blinkOn = false;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Static, so all instances of this screen share one checker.
	 */
	private static MivorioActivity.ParentReachabilityChecker reachabilityChecker = new MivorioActivity.ParentReachabilityChecker();

	/**
	 * A no-argument Handler binds to the Looper of the thread creating the activity, the main
	 * thread, so runnables posted by info callbacks touch views on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read in onCreate; stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	private static boolean adsEnabled = true;

	/**
	 * Both service references come from ServiceBinder.serviceReference.get() and are checked for
	 * null before use throughout.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder, so the bound service must return that type.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			// Refreshes the controls first; it does nothing unless the service is already playing
			// this playlist.
			updateFromPlayer();

			// A player paused on this playlist shows a blinking time, as the Paused broadcast
			// would.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState playerState = audioService.getPlaybackState();
				if (playerState == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist playerPlaylist = audioService.getPlaylist();
				// Only a non-empty player playlist that isSamePlaylist accepts replaces ours,
				// taking its current index and state; a different non-empty playlist stays in the
				// player untouched and nothing is pushed.
				if (playerPlaylist != null && playerPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(playerPlaylist)) {
						playlist = playerPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(getAllowedPlayOnSomething());
						// The adapter swaps to the player's object too, so rows show the player's
						// current index.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playerPlaylist);
						}
					}
				} else {
					// With an empty or absent player playlist the service is given ours.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(getAllowedPlayOnSomething());
				}

				// An explicit autoplay index wins over autoPlayPending; both flags are cleared so
				// the request runs once even if refreshList sees the service later.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference and bindRequested stays
			// true, so onStop still unbinds.
			audioBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Stores the cache service, marks it bound, selects "audio_cache.dat" and then merges
			// this screen's own cache file, in that order.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio64336_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops any deferred cache load, since there is no service to run it on.
			pendingCacheLoad = null;
		}
	};

	/**
	 * Each tick shows or hides the time view by blinkOn and flips it, making the time blink while
	 * paused. Callers that stop the timer set the view VISIBLE, since a stop can fall on a hidden
	 * phase.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}

	});

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio64336_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * For example "Radio".toLowerCase() + "_event" gives "radio_event".
	 */
	private static String getEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * The parent counts as reachable when the shared checker accepts it for "material".
	 */
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		// Class names of parent activities, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio64336_activity_title);

		// Swaps the music_controls stub for the radio_controls layout; NO_ID keeps the inflated
		// root's own id, and the stub is hidden if inflation returns null.
		final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.radio_controls);
			musicControlsView.setInflatedId(View.NO_ID);
			View inflatedView = musicControlsView.inflate();
			if (inflatedView == null)
				musicControlsView.setVisibility(View.GONE);
		}

		// Each control is optional: a button found in the layout gets this activity as click
		// listener, a missing one is skipped.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is used without a null check, so audio_main must contain it. Fixed size
		// lets RecyclerView skip relayout of itself when only item contents change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Computed only once, so a value set before onCreate is kept.
		if (themeIndex == -1) {
			themeIndex = AppInfo.getAppNameResId(this);
		}

		boolean wasShowingTrackInfo = false;
		// A restored instance brings back the dialog, title and menu flags saved in
		// onSaveInstanceState; each key read here must match the key written there.
		if (savedInstanceState != null) {
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was in progress counts as showing track info, so the load below doesn't
			// use the one-day age.
			if (pendingTrackItem != null) {
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed to the title view at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1, the default, means no autoplay request.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			// The result of this read is not kept.
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is requested from the JSON file and
		// arrives later by broadcast; a fixed playlist is built here from the resource arrays and
		// shown at once. While the manager is busy, this screen waits for its broadcast and only
		// shows the refresh animation if it is expanding.
		if (!Radio64336_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio64336_track_types, R.array.Radio64336_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86,400,000 ms, which is 24 hours, unless track info was showing
				// or being fetched, in which case 0 is passed.
				loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.path = "Radio64336/radio_playlist_158042_130378_64336";
				Playlist.PlaylistExpander tracks = pe.fromResources(this, R.array.Radio64336_track_files,
						R.array.Radio64336_track_titles,
						R.array.Radio64336_track_descriptions,
						R.array.Radio64336_track_types);
				// The built playlist uses the stored shuffle mode, repeat OFF and this class's
				// name as owner.
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();
				refreshList();
			}
		} else {
			// On a restore the flags already came from the bundle, so they are recomputed only on
			// a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio64336_track_types, R.array.Radio64336_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio64336_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}

		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Loads the content ad again into the same layout after the base class's delayed load.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels any in-flight info task and drops the pending item and the service reference
		// before the base teardown.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();

		// Each pause writes the list position, playback state and current track to the activity's
		// preferences.
		savePlaybackState();

		retainingInstance = false;
	}

	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Only expandable playlists resync here: EXPANDED leads to a fresh expansion and SAVED to a
	 * load accepting a file up to one day old; other statuses leave the list as it is.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio64336_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is stored only when a fetch is running; the scroll offset is captured
		// only while the info dialog shows, otherwise the last value is kept.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

	/**
	 * Asks Radio64336_PlaylistManager to load "Radio64336_playlist.json" no older than
	 * maxAgeMilli; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts it listens
	 * for.
	 */
	private void loadPlaylist(long maxAgeMilli) {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.action.LOAD", null,
				this, Radio64336_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio64336_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
		startService(intent);
	}

	/**
	 * With -1 the text color comes from the toolbar theme; if no toolbar theme attribute resolves,
	 * textColor keeps its previous value. accentColor is then the theme's tint for that text
	 * color. Play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
	 * the same color.
	 */
	private void applyToolbarTheme(int headerTextColor) {
		if (headerTextColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				headerTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				textColor = headerTextColor;
			}
		} else {
			textColor = headerTextColor;
		}

		accentColor = textColor;
		int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(textColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(textColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A bgColor of -1 leaves the controls background as it was; the text color is applied
		// either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Always returns false, so every setAutoStart call in this class passes false.
	 */
	private boolean getAllowedPlayOnSomething() {
		return false;
	}

	/**
	 * Moves the playlist's current index first, then reads the row from the adapter, so nothing
	 * plays without an adapter or a service, though the index has moved. The service gets the
	 * playlist and a play intent with the row index; trackTitleView is nulled so the next
	 * updateFromPlayer writes the new title. If not yet bound, it binds and the connection
	 * refreshes the controls.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(getAllowedPlayOnSomething());
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", itemIndex);
				startService(intent);
				trackTitleView = null;
				if (!audioBound) {
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateFromPlayer();
				}
			}
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible; for example
			// with rows 3 to 8 fully on screen it stores 3, and refreshList scrolls back to it.
			int firstVisibleItemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemPos == RecyclerView.NO_POSITION)
				firstVisibleItemPos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItemPos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes a freshly built playlist shell as the manager's current playlist, then sends
	 * EXPAND with the resource array ids and SAVE_AFTER_EXPANDING set. The refresh animation
	 * started here is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio64336_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Radio64336/radio_playlist_158042_130378_64336";
		pe.loadMode = Playlist.LoadMode.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.ownerClassName = getClass().getName();

		Radio64336_PlaylistManager.setCurrentPlaylist(pe.build());

		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", R.array.Radio64336_track_files);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio64336_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio64336_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio64336_track_types);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio64336_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent carrying the player type extra; the flag is set before binding
		// so a later onStart or playTrack does not bind a second time.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent start = new Intent("com.mivorio.dev130378.app158042.audio.action.START",
					null, this, AudioService.class);
			start.putExtra(
					"com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
			bindService(start, audioConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null, so repeated onStart calls
		// register it once; all use the local broadcast manager, so only broadcasts sent within
		// this app reach them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes controls from whatever service reference is still held.
		updateFromPlayer();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Radio64336_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never arrived, and resets
		// both flags so onStart binds again.
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again later; the blink is stopped with
		// the time left visible, and the refresh animation ends.
		trackTitleView = null;
		seekBar = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	private void updatePlayButtons(boolean isPlaying) {
		// The pause button shows only while the service plays this playlist; in every other case
		// the play button shows. Missing buttons are looked up lazily.
		boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateFromPlayer() {
		// Acts only while the service plays this playlist. A position of -1 shows "0:00"; while
		// audio is playing, progressUpdater is posted to run one second later.
		if (audioService != null && isPlayingPlaylist()) {
			boolean isPlaying = audioService.hasCurrentTrack();
			if (isPlaying) {
				// The title is written only when no title view is cached, so playTrack and onStop,
				// which clear the cache, cause a refresh.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String curPosText;
				if (position != -1) {
					curPosText = TimeFormatter.format(position);
				} else {
					curPosText = "0:00";
				}
				setTimeText(curPosText);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Repeats once a second while the service reports playing and stops rescheduling as soon as it
	 * doesn't. It posts through the seek bar when one is known, otherwise through the time view; a
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					String curPosText;
					if (position != -1) {
						seekBar.setProgress(position);
						curPosText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(position);
						curPosText = "0:00";
					}
					setTimeText(curPosText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					String curPosText;
					if (position != -1) {
						curPosText = TimeFormatter.format(position);
					} else {
						curPosText = "0:00";
					}
					setTimeText(curPosText);

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Looks the time view up lazily; without one the text is dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	@Override public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		// Previous and next go to the service only when it plays this playlist; otherwise the
		// local index moves and the list is redrawn, or a toast reports there is no playlist.
		if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent prev = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(prev);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.play) {
			// Play hands this playlist to the service and starts it at the current index, or 0
			// without a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent next = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(next);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
			// shuffle off.
			Playlist.ShuffleMode curShuffleMode = getPlaylistMode();
			if (curShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
			// step.
			Playlist.RepeatMode curRepeatMode = getStoredRepeatMode();
			switch (curRepeatMode) {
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

	/**
	 * The stored PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the service and this playlist, persists it under "REPEAT_MODE" and
	 * toasts; the options menu passes null text, which shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		showToast(toastText);
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object,
	 * then persists it under "PLAYLIST_MODE".
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = mode;
		}

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		showToast(toastText);
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			Toast toast = this.toast;
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				this.toast = toast;
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		// Named preferences shared with other screens using this file name, unlike getPreferences,
		// which holds this activity's list position and playback state.
		return getSharedPreferences("com.mivorio.dev130378.app158042.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
		// Defaults to OFF when nothing is stored.
		return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded even when no title view exists, so a later restore can show it.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
		// No menu appears for an invalid row. Each entry's item id is the row position and its
		// group id the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share;
		// onContextItemSelected reads them back.
		if (playlist == null || !playlist.isValidIndex(itemPosition)) {
			return;
		}

		AudioItem item = playlist.getItem(itemPosition);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone is offered only on devices with telephony.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		final int tag = item.getItemId();
		// Items with id -1 are not row actions and go to the base class.
		if (tag == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
		// Groups 1 to 3 first need the write-settings permission; once it is held,
		// saveWithPermission checks storage access and sets the sound.
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					saveWithPermission(1, tag);
				} else {
					requestWriteSettingsPermission(1, tag);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					saveWithPermission(2, tag);
				} else {
					requestWriteSettingsPermission(2, tag);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					saveWithPermission(3, tag);
				} else {
					requestWriteSettingsPermission(3, tag);
				}
			}
			break;
		case 4: {
				if (shareAllowed) {
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(tag);
						if (audioItem != null) {
							// buildNowPlayingText already returns the listening_to wording, or an
							// empty string; an empty result falls back to the app name.
							String shareText = buildNowPlayingText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeIndex));
							}
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
			}
			break;
		// Records the row and shows the progress dialog; onPrepareDialog(3) starts the fetch for
		// pendingTrackItem.
		case 6: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(tag);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;
		// Downloads a non-stream, downloadable row and plays it when done. The PLAY intent carries
		// the row index, player type, playlist id, manager prefix, title and a PendingIntent to
		// reload the playlist file. Each PendingIntent gets its own IdGenerator request code, so
		// they are not matched to each other.
		case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tag);
					if (audioItem != null) {
						boolean isStream = audioItem.type.isLiveStream();
						if (audioItem.isDownloadable() && !isStream) {
							final int requestId = IdGenerator.next();
							String title = audioItem.title;
							Intent startService = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY",
									null, this, AudioService.class);
							startService.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", tag);
							startService.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								startService.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID", playlist.id);
							}
							startService.putExtra(
									"com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX",
									Radio64336_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								startService.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
							}
							Intent loadPlaylist = Radio64336_PlaylistManager.createLoadIntent(this, "Radio64336_playlist.json");
							startService.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

							PendingIntent start = PendingIntent.getService(this, requestId, startService, 0);
							if (start != null) {
								// The bound cache service takes the request directly; otherwise a
								// DOWNLOAD intent with autoplay starts the service.
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioItem.uri, false, true, start);
								} else {
									Intent download = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
									download.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
									download.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", start);
									startService(download);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
			}
			break;
		// Same download path without autoplay, and skipped for streams and rows that can't be
		// downloaded.
		case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(tag);
					if (audioItem != null) {
						boolean isStream = audioItem.type.isLiveStream();
						if (audioItem.isDownloadable() && !isStream) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri);
							} else {
								Intent download = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								download.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
								download.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
								startService(download);
							}
						}
					}
				}
			}
			break;
		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(tag);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(tag);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Pause is sent only when the row is the current track of the playlist the service is
		// playing.
		case 16:
			if (audioService != null && playlist != null) {
				boolean useAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (useAudioService && playlist.isCurrentIndex(tag)) {
					audioService.playerType = 3;
					audioService.setAutoStart(getAllowedPlayOnSomething());
					Intent pause = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pause);
				}
			}
			break;
		// Under the same condition as above, this sends the service's stop action.
		case 17:
			if (audioService != null && playlist != null) {
				boolean useAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (useAudioService && playlist.isCurrentIndex(tag)) {
					audioService.playerType = 3;
					audioService.setAutoStart(getAllowedPlayOnSomething());
					Intent resume = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(resume);
				}
			}
			break;
		// For the player's current row, seeks to 0 and resets its cached progress; for other rows
		// only the cached progress is reset, if the cache service is bound. The list is redrawn
		// when either happened.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				boolean useAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (useAudioService && playlist.isCurrentIndex(tag)) {
					audioService.playerType = 3;
					audioService.setAutoStart(getAllowedPlayOnSomething());
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUri(tag), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.updateProgress(playlist.getUri(tag), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the row's cache file through the bound service, or with a DELETE intent when
		// unbound.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(tag);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCacheFile(audioItem.uri);
					} else {
						Intent delete = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						delete.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
						startService(delete);
					}
				}
			}
			break;
		default:
			// Unknown groups go to the base class; every handled group returns true below.
			return super.onContextItemSelected(item);
		}
		return true;
	}

	private boolean isNewBadHtml(String html) {
		// True for a non-null URI that differs from the last failed one; null gives false.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String fileName) {
		// Needs a bound cache service and a non-empty name; the service maps the name to a path
		// checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground dereferences it.
		 */
		Radio64336 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// With a service bound, download flags are matched to the files, queued items are
			// redownloaded when allowed, stale PLAYING or STREAMING marks become STOPPED and the
			// current item gets the live state. Without a service, only the download flags are
			// matched.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean usingServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the player holds another playlist, rows are compared against
					// AudioItem.empty() instead of the player's item.
					AudioItem currentItem = usingServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Each loop checks isCancelled, so cancelling from onStop ends it between
					// rows.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag with no readable file is cleared; a DOWNLOADED
								// state without the flag either gets the flag when the file exists
								// or is reset to NONE.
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
								CacheItem.CacheState status = cacheItem.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!usingServicePlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (usingServicePlaylist && isCurrent) {
								CacheItem.CacheState newStatus;
								// The current row gets STREAMING or PLAYING while playing and
								// PAUSED while paused; in any other player state it is skipped
								// unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// Rows whose flag and file agree, and rows in neither downloaded
								// state, are skipped without counting as a change.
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
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned as an action with its icon when showShareAction is set, otherwise
		// removed.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and an animation requested before the menu
		// existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		// This item always answers with the no_current_track toast.
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stop);
			}
			handled = true;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.share) {
			// Prefers the service's now-playing text unless it is empty or equals no_track, then
			// appends a shareable URI; for example text "Song" and URI "u" give
			// listening_to("Song") + " u". Without a current track, the playlist's current item is
			// used, and an empty result falls back to the app name.
			String shareText = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null
						&& nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlayingText);
				}
				AudioItem activeItem = audioService.getCurrentItem();
				if (activeItem != null && activeItem.hasShareableUrl()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + activeItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem selectedItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(selectedItem);
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo.getAppName(this, themeIndex));
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(share);
			handled = true;

		} else if (id == R.id.refresh) {
			// Saves the list position and playback state before asking the manager to rebuild the
			// playlist.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}

		if (!handled) {
			final boolean superHandled = super.onOptionsItemSelected(item);
			return superHandled;
		}
		return true;
	}

	private void saveWithPermission(int type, int tag) {
		// The pending pair is stored first so the rationale dialog and onRequestPermissionsResult
		// can finish the request. Without storage permission it asks, with a rationale dialog when
		// the system suggests one, and returns; the request code is the type, 1 to 3. With
		// permission it sets the sound now and clears the pair.
		pendingPermRequest = type;
		pendingTrackType = tag;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio64336.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any answer other than OK drops the pending request.
								pendingPermRequest = -1;
								pendingTrackType = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingTrackType = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		}
		switch (type) {
			case 1:
				setRingtoneOrSound(tag, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(tag, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(tag, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermRequest = -1;
		pendingTrackType = -1;
	}

	private boolean canWriteSettings() {
		// Before API 23 writing settings needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Asks in a dialog, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult resumes the pending request, while cancel or any other button
	 * clears it.
	 */
	private void requestWriteSettingsPermission(int type, int tag) {
		pendingPermRequest = type;
		pendingTrackType = tag;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent prefIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						prefIntent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
						startActivityForResult(prefIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermRequest = -1;
						pendingTrackType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingTrackType = -1;

			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
		return;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the sound types sent by saveWithPermission; an empty or denied result
		// sets nothing. The pending pair is cleared after every code, including those passed to
		// the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					break;
				}
				setRingtoneOrSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					break;
				}
				setRingtoneOrSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					break;
				}
				setRingtoneOrSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingTrackType = -1;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// If the settings screen granted the permission and a request is pending,
				// saveWithPermission runs again and moves on to the storage check; otherwise the
				// pending pair is dropped.
				if (canWriteSettings()) {
					if (pendingPermRequest != -1 && pendingTrackType != -1) {
						saveWithPermission(pendingPermRequest, pendingTrackType);
					}
				} else {
					pendingPermRequest = -1;
					pendingTrackType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setRingtoneOrSound(int tag, int ringtoneType) {
		// Refuses without mounted external storage, for an invalid row, for a live stream, and for
		// a ringtone on a device without telephony, each with a toast. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the type.
		String externalStorageState = Environment.getExternalStorageState();
		boolean mediaStoreAccessible = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		if (!mediaStoreAccessible) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(tag) ? playlist.getItem(tag) : null;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream,
							getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		final int labelRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelRes);
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only receives the new playlist, then the list
		// scrolls to the position saved by savePlaybackState.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, 
					playlist, R.layout.audio_list_row_radio64336));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int curItemIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(curItemIndex);
			}
		}

		// An autoplay request is consumed here only when the service is bound. It plays only if
		// the service is stopped, or paused on another playlist, so a paused track of this
		// playlist isn't replaced; either way the request is cleared.
		if (playlist != null && audioService != null) {
			boolean usingServicePlaylist;
			if (autoPlayTrackIndex >= 0) {
				usingServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if (stopped || (audioService.isPaused() && !usingServicePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				usingServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean stopped = audioService.isStopped();
				if (stopped || (audioService.isPaused() && !usingServicePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}

		}
	}

	@Override
	public void onItemClick(int itemPosition) {
		// Negative positions are ignored.
		if (itemPosition < 0) {
			return;
		}
		playTrack(itemPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 shows the track info with OK and cancel both clearing showingTrackInfo; dialog
		// 3 is an indeterminate progress dialog whose cancel stops the fetch and removes the
		// dialog so it is rebuilt next time.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog infoProgress = new ProgressDialog(this);
				infoProgress.setMessage(getString(R.string.getting_track_info));
				infoProgress.setIndeterminate(true);
				infoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = infoProgress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: 
			// Fields are filled only while showingTrackInfo is set. The title falls back to
			// track_has_no_title, and each other section, with its heading and line, is hidden
			// when its text is null or empty.
			if (!showingTrackInfo || trackInfoView == null) {
				break;
			}
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title);
				titleView.setText(title);
			}
			View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeader != null) artistHeader.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistView != null) artistView.setVisibility(View.GONE);
			}
			View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeader != null) albumHeader.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumView != null) albumView.setVisibility(View.GONE);
			}
			View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeader != null) yearHeader.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearView != null) yearView.setVisibility(View.GONE);
			}
			View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
			}
			View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout, when the restored offset can
					// take effect.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionView != null) descriptionView.setVisibility(View.GONE);
			}
			break;
		case 3: {
			final AudioItem audioItem = pendingTrackItem;
			// Without a pending item, for example after the fetch finished, the dialog is removed
			// in a posted runnable instead of during preparation.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {

						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
			}
			// A stream fetches its stream info unless its URI is the last one that failed, in
			// which case basic info shows at once. Other items read metadata: assets through
			// MetadataLoader, anything else through UrlInfoTask.
			boolean isStream = audioItem.type.isLiveStream();
			if (isStream) {
				if (isNewBadHtml(audioItem.uri)) {
					pendingTrackItem = audioItem;
					StreamInfoTask task = new StreamInfoTask(new InfoCallbacks(audioItem));
					pendingTask = task;
					task.execute(audioItem.uri);
				} else {
					showTrackInfo(audioItem, ShoutcastInfo.empty());
				}
			} else {
				pendingTrackItem = audioItem;
				InfoCallbacks cb = new InfoCallbacks(audioItem);
				if (audioItem.isAsset()) {
					MetadataLoader task = new MetadataLoader(cb);
					pendingTask = task;
					try {
						String url = audioItem.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						String uri;
						// An asset path is prefixed with a non-empty playlist folder; for example
						// folder "music" and URI "a.mp3" open "music/a.mp3".
						if (audioFolder != null && !"".equals(audioFolder)) {
							uri = audioFolder + "/" + url;
						} else {
							uri = url;
						}
						AssetFileDescriptor afd = getAssets().openFd(uri);
						task.execute(afd);
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {

								public void run() {
									showTrackInfo(audioItem, null);
								}
							});
						}
					}
				} else {
					UrlInfoTask task = new UrlInfoTask(cb);
					pendingTask = task;
					task.execute(audioItem.uri);
				}
			}
		}
		break;
		default:
			break;
		}
	}


	/**
	 * Can be called from a fetch task, so it clears the pending state at once and posts the dialog
	 * work to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String title;
					String shoutcast;
					// The != check compares references, so only the exact ShoutcastInfo.empty()
					// object counts as empty. With a non-empty song title the title reads item
					// title, two line separators, song title; the info text lists status,
					// listeners, peak, max and bitrate on separate lines.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						title = info.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + info.getSongTitle()
								: item.title;
						shoutcast = getString(info.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + lineSeparator
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so their sections stay hidden; the
					// description comes from the item and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}

	}


	/**
	 * Ties one item to the fetch callbacks: a result shows the info dialog, an error records the
	 * item's URI in lastBadHtml, and track info is passed to Radio64336TrackInfoListener.
	 */
	class InfoCallbacks implements StreamInfoTask.DownloadListener, TrackInfoListener {

		private AudioItem audioItem;

		InfoCallbacks(AudioItem item) {
			audioItem = item;
		}

		@Override
		public void onResult(ShoutcastInfo info) {
			showTrackInfo(audioItem, info);
		}

		@Override
		public void onError(String url, int code) {
			lastBadHtml = audioItem.uri;
		}

		@Override
		public void onTrackInfo(TrackInfo t) {
			new Radio64336TrackInfoListener(Radio64336.this, audioItem).onTrackInfo(t);
		}

	}

	private void savePlaylist() {
		// The playlist is published through the manager's static setCurrentPlaylist before SAVE is
		// sent, so the service has the playlist to save.
		Intent saveIntent = new Intent("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.action.SAVE", null,
				this, Radio64336_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio64336_playlist.json");
		Radio64336_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, only the request is recorded, and onCreateOptionsMenu starts it
		// later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The pending flag is cleared even when no menu item exists.
		startProgressWhenReady = false;
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the retain before the base class produces the retained object.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist.
			if(!isPlayingPlaylist())return;
			if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent
					.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; a missing or unknown name
				// makes valueOf throw.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState) {
					// Preparing shows the new title and pause button and resets progress to
					// "0:00"; Playing refreshes from the player; both end the blink with the time
					// visible.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateFromPlayer();
						updatePlayButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets the seek bar and time, shows play, ends the blink and blanks
					// the title unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// After any state change the list is redrawn so rows reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position defaults to 0 when the extra is absent; the seek bar is updated
					// only when one is cached.
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));

				}
			} else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while stopped, a non-empty text is blanked
				// unless the title already reads no_track.
				if (nowPlayingText == null
						|| nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
				// A null error message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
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

	/**
	 * Builds "title (genre, bitrate, metadata)" and leaves out empty parts. A remote item has its
	 * uri appended. For example, title "Station", genre "Rock", bitrate "128" and uri "u" give
	 * "Station (Rock, 128) u". Without a title only the uri is used. A non-empty result is wrapped
	 * in the listening_to string; otherwise an empty string is returned.
	 */
	private String buildNowPlayingText(AudioItem selectedItem) {
		String status = "";
		if (selectedItem != null) {
			String hostname = selectedItem.title;
			if (hostname != null && hostname.length() > 0) {
				String text = hostname;
				String genre = selectedItem.genre;
				String bitrate = selectedItem.bitrate;
				String metadata = selectedItem.metadata;
				boolean hasGenre = genre != null && genre.length() > 0;
				boolean hasBitrate = bitrate != null && bitrate.length() > 0;
				boolean hasMetadata = metadata != null && metadata.length() > 0;
				// With only bitrate and metadata, for example "128" and "Now", the parenthesis
				// reads "(128, Now)".
				if (hasGenre || hasBitrate || hasMetadata) {
					text += " (";
					if (hasGenre) {
						text += genre;
						if (hasBitrate) {
							text += ", " + bitrate;
						}
						if (hasMetadata) {
							text += ", " + metadata;
						}
					} else if (hasBitrate) {
						text += bitrate;
						if (hasMetadata) {
							text += ", " + metadata;
						}
					} else if (hasMetadata) {
						text += metadata;
					}
					text += ")";
				}
				boolean isStream = selectedItem.hasShareableUrl();
				if (isStream) {
					if (text.length() > 0) {
						text += " ";
					}
					text += selectedItem.uri;
				}
				status = text;
			} else {
				String url = selectedItem.uri;
				if (url != null && url.length() > 0) {
					status = selectedItem.uri;
				}
			}
		}
		return status.length() > 0 ? getString(R.string.listening_to, status) : "";
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Taken before the playlist is replaced: true when the service holds no playlist
				// or one isSamePlaylist matches with the old playlist.
				boolean playingFromService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio64336_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					// The loaded playlist replaces ours and gets the stored repeat and shuffle
					// modes.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithPlayer:
					{
						if (audioService != null && playlist != null) {
							Playlist audioPlaylist = audioService.getPlaylist();

							if (audioPlaylist != null) {
								// If the player holds a different playlist, the labeled block is
								// left and the player keeps it. Otherwise the player's index is
								// kept when it still points at the player's item, or the item is
								// looked up by identity and then by URI. For example index 4
								// holding another track leads to indexOf, then indexOfUri; only a
								// valid result moves our index.
								Playlist.checkState();
								if (!audioPlaylist.equals((Object) playlist)) {
									if (!audioPlaylist.isSamePlaylist(playlist)) {
										break syncPlaylistWithPlayer;
									}
									int playerTrackIndex = audioPlaylist.getCurrentIndex();
									if (playerTrackIndex == -1
											|| !AudioItem.areSame(audioPlaylist.getItem(playerTrackIndex),
											audioService.getCurrentItem())) {
										AudioItem playerTrack = audioService.getCurrentItem();
										if (playerTrack != null) {
											playerTrackIndex = playlist.indexOf(playerTrack);
											if (playerTrackIndex == -1) {
												playerTrackIndex = playlist.indexOfUri(playerTrack.uri);
											}
										} else {
											playerTrackIndex = -1;
										}
									}
									if (playlist.isValidIndex(playerTrackIndex)) {
										playlist.setCurrentIndex(playerTrackIndex);
									}
								}
								// The player's state is copied and the service gets the new
								// playlist object.
								playlist.playbackState = audioService.getPlaybackState();
							}
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					// After the sync, LOADED redraws the list, saves the playlist back, refreshes
					// the controls and restarts the blink if the player is paused on it.
					refreshList();
					savePlaylist();
					if (playingFromService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateFromPlayer();
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getPlaybackState();
						if (playerState == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// EXPANDED follows the same replace-and-sync steps as LOADED but doesn't save or
				// refresh the controls, and always stops the refresh animation.
				boolean playingFromService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getStoredRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio64336_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithPlayer:
					{
						if (audioService != null && playlist != null) {
							Playlist audioPlaylist = audioService.getPlaylist();

							if (audioPlaylist != null) {
								Playlist.checkState();
								if (!audioPlaylist.equals((Object) playlist)) {
									if (!audioPlaylist.isSamePlaylist(playlist)) {
										break syncPlaylistWithPlayer;
									}
									int playerTrackIndex = audioPlaylist.getCurrentIndex();
									if (playerTrackIndex == -1
											|| !AudioItem.areSame(audioPlaylist.getItem(playerTrackIndex),
											audioService.getCurrentItem())) {
										AudioItem playerTrack = audioService.getCurrentItem();
										if (playerTrack != null) {
											playerTrackIndex = playlist.indexOf(playerTrack);
											if (playerTrackIndex == -1) {
												playerTrackIndex = playlist.indexOfUri(playerTrack.uri);
											}
										} else {
											playerTrackIndex = -1;
										}
									}
									if (playlist.isValidIndex(playerTrackIndex)) {
										playlist.setCurrentIndex(playerTrackIndex);
									}
								}
								playlist.playbackState = audioService.getPlaybackState();
							}
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					refreshList();
					if (playingFromService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus; only ERROR_EXPANDING stops the refresh
				// animation.
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}
}
