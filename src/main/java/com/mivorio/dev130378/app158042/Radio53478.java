/*
 * An Android activity that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, while Radio53478_PlaylistManager loads, expands and saves the list in the
 * background and reports back through local broadcasts. onStart binds the audio service and
 * registers three receivers; onStop saves the list when needed, unbinds and unregisters them, so
 * broadcast-driven UI updates only happen between those two calls. The `playlist` field is the
 * shared state: the manager's broadcasts replace it, it is handed to the service before playback,
 * and the service's own instance is adopted when both describe the same list. Context menu actions
 * queue downloads in AudioCacheService, set a track as ringtone, notification or alarm through
 * SetRingtoneService after storage and write-settings checks, share track text, or fetch track
 * details into a managed dialog. Shuffle and repeat choices are kept in a named SharedPreferences
 * file and copied onto whichever playlists exist.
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
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the click listener for the transport buttons and as both PlaylistAdapter callbacks;
 * updateTrackList builds the adapter with this activity passed for all three listener roles.
 */
public class Radio53478 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Context menu groups (the first three also serve as permission request codes)
	private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
	/**
	 * The group id alone picks the branch in onContextItemSelected, while the item id carries the
	 * row index, so these values must stay distinct from one another.
	 */
	private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_TYPE_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_CACHE_PLAY = 11;
	private static final int CONTEXT_MENU_CACHE_START = 12;
	private static final int CONTEXT_MENU_CACHE_CANCEL = 13;
	private static final int CONTEXT_MENU_ENTRY_PLAY = 14;
	private static final int CONTEXT_MENU_ENTRY_PLAY_OPTION = 15;
	private static final int CONTEXT_MENU_ENTRY_PAUSE = 16;
	private static final int CONTEXT_MENU_ENTRY_STOP = 17;
	private static final int CONTEXT_MENU_ENTRY_RESET = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

	// Sound types handed to SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	/**
	 * The sound types differ from the menu groups that request them (notification is group 2 but
	 * type 2, alarm is group 3 but type 4), so setAudioWithPermission and
	 * onRequestPermissionsResult map one to the other instead of passing the group through.
	 */
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming a pending sound assignment.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static MivorioActivity.ParentReachabilityChecker parentChecker = new MivorioActivity.ParentReachabilityChecker();

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private ImageButton stopButton;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and the share
	 * actions pass it to AppInfo.getAppName for their fallback text.
	 */
	int appIdentifier = -1;

	/**
	 * Holds the last text given to setTrackTitle, even when the view was missing, so it can be
	 * saved under "StatusText"; a stop compares it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;

	// We need a WRITE_SETTINGS permission to let the user set ringtone/alarm/notification
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType this records the menu group and row of a sound
	 * assignment waiting on a permission answer; -1 in both means nothing is pending, and they are
	 * reset when the user declines or cancels and after a request result is handled.
	 */
	private int pendingItemId = -1;

	// Settings
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Replaced wholesale when the playlist manager broadcasts a loaded or expanded list, and after
	 * onServiceConnected it may be the same object the service holds, so index changes made by
	 * either side are seen by both.
	 */
	private Playlist playlist;			// The current playlist
	private Toast toast = null;

	/**
	 * Overwritten by applyToolbarColors, which onCreate calls with -1 so the value comes from the
	 * toolbar theme; the initial value remains only when no toolbar theme resolves.
	 */
	private int textColor = -536870913;
	/**
	 * applyToolbarColors first sets it equal to textColor and then replaces it with the theme tint
	 * when the toolbar theme resolves.
	 */
	private int accentColor = -536870913;
	/**
	 * Set only when onToolbarSwatchReady receives a value other than -1, and painted behind the
	 * music controls.
	 */
	private int swatchColor;

	/**
	 * Row to start once both the list and the service exist, read from the launch intent's
	 * "AutoPlayTrack" extra; -1 means none, and whichever of onServiceConnected or updateTrackList
	 * acts first resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When set, row 0 is started under the same conditions as autoPlayTrack, but only if no
	 * explicit row is pending; onCreate clears it.
	 */
	private boolean autoPlayFirst;
	/**
	 * Decides whether onStop writes the list back to file and whether onRestart reloads or
	 * re-expands it; kept across recreation under "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;		// Playlist may need refresh
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/**
	 * True when refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu then starts it, and hideRefreshProgress clears it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it when the list
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set while the framework retains a configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Null until onCreateOptionsMenu finds a refresh entry, and null whenever the menu has none;
	 * updateRefreshItem and hideRefreshProgress both check it.
	 */
	private MenuItem refreshItem;

	// Track info dialog state
	private View trackInfoView;
	/**
	 * Scroll offset of the description area; onSaveInstanceState reads it from the dialog view and
	 * onPrepareDialog scrolls back to it after layout.
	 */
	int trackInfoScrollY;
	/**
	 * The strings below fill the track info dialog sections; a null or empty value hides its
	 * section, and setTrackInfo stores empty strings for artist, album and year, which keeps those
	 * sections hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the track info dialog should be on screen; cleared by OK or cancel, and when
	 * restored in onCreate it makes loadPlaylist ask for a zero maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose info request failed; isNewBadHtml compares against it so
	 * the same stream is not queried again, and it survives recreation under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	private CacheSyncTask cacheSyncTask;

	// Audio service
	private AudioService audioService;
	/**
	 * True between onServiceConnected and disconnect or unbinding, while bindRequested marks a
	 * bindService call that has not yet been unbound; onStop unbinds when either is set, so a bind
	 * still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private ServiceConnection playerConnection = new ServiceConnection () {

		@Override
		public final void onServiceConnected (ComponentName className, IBinder binder) {

			// The cast assumes the binder is the app's ServiceBinder; any other binder type throws
			// ClassCastException.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get ();
			serviceBound = true;

			// The UI is refreshed before the playlist is reconciled, so title and time show what
			// the service is already doing.
			updatePlaybackUi ();	// Set UI state
			// If already playing this playlist
			if (audioService != null && isPlayingThisPlaylist ()) {

				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {	// If paused, allow blinking
					if (blinkScheduler != null) {
						blinkScheduler.start ();
					}
				}
			}

			// An empty or missing service list receives this screen's saved list without
			// autostart; a service list that isSamePlaylist matches is adopted instead, and the
			// adapter is pointed at it, so the activity sees the service's current index and
			// state.
			if (playlist != null) {

				if (audioService != null) {

					Playlist currentPlaylist;
					currentPlaylist = audioService.getPlaylist ();

					// If playlist not loaded, use saved one
					if (currentPlaylist == null || currentPlaylist.size () == 0) {
						audioService.setPlaylist (playlist);
						audioService.playerType = 3;
						audioService.setAutoStart (false);
					} else {
						// Use current playlist
						if (playlist.isSamePlaylist (currentPlaylist)) {

							playlist = currentPlaylist;	// Yes, same
							audioService.playerType = 3;
							audioService.setAutoStart (false);

							PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter ();
							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}

					// Pending autoplay is handled here because playTrack needs a bound service; an
					// explicit row takes priority over autoPlayFirst, and both are cleared so a
					// later reconnection does not start playback again.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected (ComponentName className) {

			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Callbacks cacheBinding;
	private ServiceConnection cacheServiceConnection = new ServiceConnection () {

		@Override
		public final void onServiceConnected (ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Selects "audio_cache.dat" as the cache file first and then merges this screen's
			// "Radio53478_cache.dat" into the cache state; this runs on each connection.
			cacheService.switchCacheFile ("audio_cache.dat");
			cacheService.loadAndMerge("Radio53478_cache.dat");
		}

		@Override
		public final void onServiceDisconnected (ComponentName name) {
			cacheBound = false;
			// The binding is dropped together with the flag, so code that checks cacheBound sees a
			// consistent state.
			cacheBinding = null;
		}
	};

	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Handles Radio53478_PlaylistManager broadcasts; the intents carry only the action and a
	 * status, so the list itself is read from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the playlist field is replaced. Afterwards `playlist` is the
				// new list, and isSamePlaylist would compare the service list against the wrong one.
				boolean needsUpdate = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// getShuffleMode falls back to the current playlist's mode when no preference is
				// stored, so both modes are read before the field is replaced and are then applied
				// to the incoming list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null list from the manager leaves everything unchanged, including the service
				// and the track list.
				Playlist pl = Radio53478_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList ();
					// The loaded list is written back through the manager right away, with the
					// modes just applied to it.
					savePlaylistFile();

					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// As in onServiceConnected, a paused player restarts the blinking time
					// display, because adopting a new list does not carry the blink state over.
					if (audioService != null && isPlayingThisPlaylist()) {

						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {	// If paused, allow blinking
							if (blinkScheduler != null) {
								blinkScheduler.start ();
							}
						}
					}
				}

			} else if ("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list could be loaded, the list is rebuilt from resources through
				// an expand request.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same adoption as for a loaded list, but without a save here, because
				// expandPlaylist already asked the manager to save after expanding.
				boolean needsUpdate = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist pl = Radio53478_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList ();

					if (needsUpdate) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Progress stops even when the manager returned no list.
				hideRefreshProgress();

			} else if ("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.ERROR".equals(action)) {

				String error = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS");
				if (error != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
					// not one of its constants.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						// Only an expansion failure changes the UI, by stopping the refresh
						// progress; load and save errors are ignored here.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}

			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the current track if it's the same list
	private void syncServicePlaylist (Playlist newPlaylist) {
		// Does nothing without a bound service or a list; when the service holds a list, the new
		// list's index and playback state are reconciled against it before setPlaylist hands the
		// new list over.
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.checkState ();
				// Callers assign the field before calling, so `playlist` is the new list here; the
				// reconciliation runs when the service holds a list that equals reports as
				// different.
				if (!currentList.equals(playlist)) {
					// A different playlist altogether returns before setPlaylist, so the service
					// keeps playing its own list.
					if (!currentList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// If we're playing a track not already started, restart it in the new list
					int trackId = currentList.getCurrentIndex();
					// Finds the row the service is actually playing. If the service index is -1 or
					// points at another item, the playing item is searched in the new list, first
					// with indexOf and then by uri; with nothing playing the result is -1.
					// Example: service index 2 whose item is the one playing keeps 2, while index
					// -1 with the playing item at row 5 of the new list gives 5.
					if (trackId == -1
							|| !AudioItem.areSame(currentList.getItem(trackId), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem ();
						if (item != null) {
							trackId = newPlaylist.indexOf (item);
							if (trackId == -1) { // Didn't find item, find it by its uri
								trackId = newPlaylist.indexOfUri (item.uri);
							}
						} else {
							trackId = -1;
						}
					}
					// isValidIndex screens out -1 and out-of-range results, leaving the new list's
					// own index in place.
					if (newPlaylist.isValidIndex (trackId)) {
						newPlaylist.setCurrentIndex (trackId);
					}
				}
				// Copying the state lets the new list report the same Playing, Paused or Stopped
				// as the service.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Registered in onStart for the ringtone service's success and error actions and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Mirrors audio service broadcasts into the controls; every broadcast is dropped unless the
	 * service holds this list.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {

			String action = intent.getAction();

			// If playing this playlist
			if (!isPlayingThisPlaylist()) return;

			if ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED".equals(action)) {

				String stateString = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw, so the service must send
				// one of the PlaybackState names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing resets the seek bar and time to zero, shows the pause button,
					// stops blinking, and takes the title from the service.
					case Preparing:
						// Playback is being set up
						// Update UI with track from AudioService
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkScheduler != null && currentTimeView != null) {
							blinkScheduler.stop();	// In any case, make it visible and not blinking
							currentTimeView.setVisibility (View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Playback stopped
						if (seekBar == null) {
							// The seek bar is looked up again because onStop clears the cached
							// reference.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkScheduler != null && currentTimeView != null) {
							blinkScheduler.stop();	// In any case, make it visible and not blinking
							currentTimeView.setVisibility (View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text,
						// so that placeholder survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playback started or resumed
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkScheduler != null && currentTimeView != null) {
							blinkScheduler.stop();	// In any case, make it visible and not blinking
							currentTimeView.setVisibility (View.VISIBLE);
						}
						break;
					case Paused:
						// Playback paused
						updatePlayPauseButtons(false);
						if (blinkScheduler != null) {
							blinkScheduler.start ();
						}
						break;
				}
				// Rows are redrawn after every state change so their displayed state follows the
				// service.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The position extra defaults to 0, so a broadcast without it shows "0:00".
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app158042.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; non-empty text arriving while stopped is blanked
				// unless the title currently shows no_track. Example: stopped with title "Song A",
				// a broadcast of "Song B" yields "".
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);

			} else if ("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev130378.app158042.broadcast.ERROR".equals(action)) {

				// A service error message replaces the track title; a broadcast without one
				// changes nothing.
				String error = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}

			}
		}
	}

	public class AudioCacheServiceReceiver 
			extends BroadcastReceiver {
		
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}

	// =============================================================================================
	// Blink timer
	// =============================================================================================
	private boolean blinkVisible = false;
	/**
	 * Each tick flips the time view between visible and invisible; blinkVisible starts false, so
	 * the first tick hides it, and every place that stops the timer sets the view VISIBLE because
	 * it may stop while hidden.
	 */
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public void run () {
			if (currentTimeView != null) {
				currentTimeView.setVisibility (blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// =============================================================================================
	// Progress updater
	// =============================================================================================
	private Runnable progressUpdater = new Runnable () {

		@Override
		public void run () {

			// Polls the position about once a second and reposts itself only while the service
			// reports playing, on the seek bar or, without one, on the time view; a position of -1
			// shows "0:00" and is passed to the seek bar unchanged.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition ();
					if (position != -1) {
						seekBar.setProgress (position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress (position);
						setCurrentTimeText ("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// =============================================================================================
	// Track description for sharing
	// =============================================================================================
	private String buildTrackDescription (AudioItem item) {
		// Description format: the title, then the non-empty artist, album and year in that order,
		// in parentheses and separated by commas. For example, title "T", artist "A" and year "Y"
		// give "T (A, Y)"; a shareable item adds a space and its uri. Without a title only the uri
		// is used. A non-empty description is passed through the listening_to string; an empty
		// one gives an empty result.
		String description = "";
		// The branches build text such as "T (A, Y)"; because the title branch requires a
		// non-empty title, the shareable uri is always appended after a space there.
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text = text + artist;
						if (hasAlbum) {
							text = text + ", " + album;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}
					title = text + ")";
				}
				description = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor uri, gives an empty text, so callers fall
		// back to the app name.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	// =============================================================================================
	// OnClick
	// =============================================================================================
	@Override
	public void onClick (View v) {

		// Dispatches on the clicked view's id; a null view does nothing.
		if (v != null) {
			int id = v.getId ();

			if (id == R.id.play) {
				if (audioService != null) {

					// Play first hands this screen's list to the service and then asks it to play
					// the list's current index, or index 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Each transport request is sent as an intent built from the service's own
					// action and class through startService.
					Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
					int trackId = 0;
					if (playlist != null) {
						trackId = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", trackId);
					playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
					startService (pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
					startService (stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this list, previous and next go to the service; otherwise
				// only the list's current index moves and the rows are redrawn, with nothing
				// played.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, each change announced with a
				// toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
				// announced with a toast.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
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

	// =============================================================================================
	// Play a track
	// =============================================================================================
	private void playTrack (int index) {
		// Sets the current index, then plays only when the adapter has an item at that row and the
		// service reference exists; autostart is switched off before the play intent is sent with
		// the row index.
		if (playlist != null) {
			playlist.setCurrentIndex (index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter ();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem (index);
		}

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);

			audioService.playerType = 3;
			audioService.setAutoStart (false);
			Intent playIntent = new Intent (audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
			startService (playIntent);

			// Clearing the cached view makes updatePlaybackUi take the title from the service
			// again, since it only calls setTrackTitle while this reference is null.
			trackTitleView = null;
			// Without a live binding the play intent is reused to bind, and bindRequested ensures
			// onStop releases that binding.
			if (!serviceBound) {
				bindRequested = true;
				bindService (playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi ();
			}
		}
	}

	private TextView trackTitleView;
	/**
	 * Records the text in statusText before touching the view, so it is saved even when the layout
	 * has no title view yet.
	 */
	private void setTrackTitle (String text) {

		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById (R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText (text);
		}
	}

	private TextView currentTimeView;
	/**
	 * Looks up the time view once and caches it; onStop does not clear this one, unlike the title
	 * view.
	 */
	private void setCurrentTimeText (String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById (R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	// =============================================================================================
	// Event name
	// =============================================================================================
	private static String getEventName () {
		// Lowercases the prefix and appends the suffix, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// =============================================================================================
	// Track info
	// =============================================================================================
	AudioItem pendingInfoItem;
	/**
	 * The running info fetch; cancelling the progress dialog and onDestroy both cancel it, and
	 * pendingInfoItem names the item it belongs to (saved under "GettingTrackInfo").
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Clears the pending fetch and posts the dialog swap to the handler, which was created with
	 * the activity, so removing the progress dialog and showing the info dialog happen on its
	 * thread even when a task callback calls in.
	 */
	void showTrackInfo (final AudioItem item, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run () {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo (AudioItem item, ShoutcastInfo metadata) {
		String shoutcast;
		// The test against ShoutcastInfo.empty() compares references, so only that shared empty
		// instance takes the plain branch. Example: title "Jazz" with song "Blue" becomes "Jazz",
		// two line separators, then "Blue"; the stream block lists status, listeners, peak,
		// maximum and bitrate on separate lines.
		if (metadata != null && metadata != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Returns false for a null uri and for the uri that last failed, so a stream that failed once
	 * is not queried again.
	 */
	private boolean isNewBadHtml (String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// =============================================================================================
	// Stuff for sound setting errors
	// =============================================================================================
	private void showPermissionRationale (String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart through its `which` argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton (android.R.string.ok, clickListener);
		builder.setNegativeButton (android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Only the three SOUND_TYPE values are accepted and anything else throws, so callers must pass
	 * a sound type, not a menu group: CONTEXT_MENU_TYPE_ALARM (3) would throw here.
	 */
	private String getSoundTypeName (int mode) {

		int stringId;
		switch (mode) {
			case SOUND_TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case SOUND_TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			case SOUND_TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException ("Invalid type: " + mode);
		}

		return getString (stringId);
	}

	// =============================================================================================
	// List callbacks
	// =============================================================================================
	@Override
	public void onItemClick (int index) {

		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) return;

		playTrack (index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu (ContextMenu menu, int position) {

		// Menus are built only for a valid row; each entry uses the action as its group and the
		// row as its item id, and entries appear only when the matching allowed flag is set, with
		// ringtone also needing phone service.
		if (playlist != null) {
			if (playlist.isValidIndex (position)) {
				AudioItem item = null;
				item = (AudioItem) playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle (item.title);
					menu.add (CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle (R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed) {
					if (hasPhoneService()) {
						menu.add (CONTEXT_MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add (CONTEXT_MENU_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add (CONTEXT_MENU_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add (CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		// NOTE: getItemId is actually the index in the list

		int index = item.getItemId();
		// The item id is the row index, and -1 goes to the superclass; handled groups return true
		// and unknown groups fall to the default branch.
		if (index != -1) {

			int contextId = item.getGroupId();
			switch (contextId) {
				case CONTEXT_MENU_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingInfoItem = audioItem;
							// TRACK_INFO_DIALOG_REQUEST equals GETTING_TRACK_INFO_DIALOG, so this
							// shows the progress dialog, and its onPrepareDialog starts the fetch
							// for pendingInfoItem.
							showDialog(TRACK_INFO_DIALOG_REQUEST);
						}
					}
					break;
				}
				case CONTEXT_MENU_TYPE_RINGTONE:
					if (ringtoneAllowed) {
						// Write-settings access is checked first; without it the rationale leads
						// to the system settings screen, and onActivityResult resumes the request
						// from the pending fields.
						if (canWriteSettings()) {
							setAudioWithPermission (CONTEXT_MENU_TYPE_RINGTONE, index);
						} else {
							requestWriteSettingsPermission (CONTEXT_MENU_TYPE_RINGTONE, index);
						}
					}
					break;
				case CONTEXT_MENU_TYPE_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAudioWithPermission (CONTEXT_MENU_TYPE_NOTIFICATION, index);
						} else {
							requestWriteSettingsPermission (CONTEXT_MENU_TYPE_NOTIFICATION, index);
						}
					}
					break;
				case CONTEXT_MENU_TYPE_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAudioWithPermission (CONTEXT_MENU_TYPE_ALARM, index);
						} else {
							requestWriteSettingsPermission (CONTEXT_MENU_TYPE_ALARM, index);
						}
					}
					break;
				case CONTEXT_MENU_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String trackInfo = buildTrackDescription(audioItem);
								// An item with neither title nor uri falls back to "listening to"
								// plus the app name.
								if (trackInfo.length() == 0) {
									trackInfo =
											getString(R.string.listening_to,
													AppInfo.getAppName(this, appIdentifier));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText (this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Only downloadable non-stream items qualify; a PendingIntent is built that plays
				// this row with the playlist id and manager prefix, plus a nested one that reloads
				// the playlist file, and the cache fires it once the download ends.
				case CONTEXT_MENU_CACHE_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Fresh request codes from IdGenerator keep PendingIntent from reusing
							// an earlier intent with the same code and matching data.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app158042.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_MANAGER_PREFIX",
									Radio53478_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app158042.extra.TITLE", title);
							}
							Intent loadIntent = Radio53478_PlaylistManager.createLoadIntent(this,
									"Radio53478_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								// A bound cache service is called directly; otherwise an
								// equivalent DOWNLOAD intent is started on the cache service,
								// carrying the uri and the autoplay intent.
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.uri, false, true, service);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT",
											service);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case CONTEXT_MENU_CACHE_START:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Same direct-or-intent pattern as cache play, with autoplay switched
							// off.
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								Intent startIntent = new Intent ("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
								startService (startIntent);
							}
						}
					}
					break;
				case CONTEXT_MENU_CACHE_CANCEL:
					// Cancelling needs the bound cache service; without it nothing is sent.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case CONTEXT_MENU_CACHE_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCacheFile(audioItem.uri);
							} else {
								Intent startIntent = new Intent ("com.mivorio.dev130378.app158042.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", audioItem.uri);
								startService (startIntent);
							}
						}
					}
					break;
				case CONTEXT_MENU_ENTRY_PLAY:
				case CONTEXT_MENU_ENTRY_PLAY_OPTION:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case CONTEXT_MENU_ENTRY_PAUSE:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this list and the row is
						// its current track; other rows are ignored.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart (false);
							Intent pauseIntent = new Intent (audioService.getPauseAction(), null, this, audioService.getClass());
							startService (pauseIntent);
						}
					}
					break;
				case CONTEXT_MENU_ENTRY_STOP:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart (false);
							Intent stopIntent = new Intent (audioService.getStopAction(), null, this, audioService.getClass());
							startService (stopIntent);
						}
					}
					break;
				case CONTEXT_MENU_ENTRY_RESET:
					{
					boolean reset = false;
					// A row playing in this list is rewound to 0 and its stored cache progress
					// cleared; any other row only has its cache progress cleared, which needs the
					// cache service. Rows are redrawn only when something was reset.
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoStart (false);
							audioService.seekTo (0);
							if (cacheService != null) {
								cacheService.updateProgress(playlist.getUri(index), 0);
							}
							reset = true;
						} else if (cacheService != null) {
							cacheService.updateProgress(playlist.getUri(index), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					}
				default:
					return super.onContextItemSelected (item);
			}
			return true;
		}
		return super.onContextItemSelected (item);
	}
	
	private void setAudioWithPermission (int requestType, int index) {
		// The pending fields are stored first, because the rationale listeners and
		// onRequestPermissionsResult read them later.
		pendingPermissionType = requestType;
		pendingItemId = index;
		
		// The storage permission request uses the menu group as its request code, which
		// onRequestPermissionsResult maps back to a sound type; the rationale path reads it from
		// pendingPermissionType, which equals requestType here.
		if (ContextCompat.checkSelfPermission (this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale (this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener () {

					@Override
					public void onClick (DialogInterface dialog, int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio53478.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener () {

					@Override
					public void onCancel (DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				};

				showPermissionRationale(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);

			} else {

				// no explanation needed, request permission
				ActivityCompat.requestPermissions(Radio53478.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {

			// permission already granted
			switch (requestType) {
				// With the permission already granted, the group maps directly to a sound type,
				// for example CONTEXT_MENU_TYPE_ALARM (3) to SOUND_TYPE_ALARM (4), and the pending
				// fields are cleared.
				case CONTEXT_MENU_TYPE_RINGTONE:
					setItemAsSound(index, SOUND_TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_TYPE_NOTIFICATION:
					setItemAsSound(index, SOUND_TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_TYPE_ALARM:
					setItemAsSound(index, SOUND_TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist and a valid row exist, the item
	 * is not a live stream, and that ringtones have phone service; only then is SetRingtoneService
	 * started with the item, folder and type. Each failed check shows a toast instead.
	 */
	private void setItemAsSound (int index, int mode) {

		String state = Environment.getExternalStorageState ();
		
		if (Environment.MEDIA_MOUNTED.equals (state)) {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex (index)) {
					item = (AudioItem) playlist.getItem(index);
				}
				if (item != null) {

					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						Toast.makeText (this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && mode == SOUND_TYPE_RINGTONE) {
							Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent startIntent = new Intent (this, SetRingtoneService.class);
							startIntent.putExtra ("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_ITEM", item);
							startIntent.putExtra ("com.mivorio.dev130378.app158042.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							startIntent.putExtra ("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_TYPE", mode);
							startService (startIntent);
						}
					}

				} else {
					Toast.makeText (this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage,
					getSoundTypeName (mode)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public String[] getParentClassNamesArray () {
		// Parent class names come from a resource array, read on each call.
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Radio53478_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	protected void setContentView () {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected boolean isParentReachable () {
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		// The local broadcast manager is fetched early because onStart and onStop register and
		// unregister receivers with it.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio53478_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id that the radio_controls root declares instead of replacing it on
			// inflation.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only when not yet cached, and gets this activity as its click
		// listener.
		if (playButton == null) { playButton = (ImageButton) findViewById (R.id.play); }
		if (playButton != null) { playButton.setOnClickListener (this); }
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById (R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener (this); }
		if (stopButton == null) { stopButton = (ImageButton) findViewById (R.id.stop); }
		if (stopButton != null) { stopButton.setOnClickListener (this); }

		// The layout must contain the recycler; later code calls recycler.getAdapter without a
		// null check.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager (layoutManager);

		// Resolved only once, since later recreation starts with a new field set to -1 anyway.
		if (appIdentifier == -1) {
			appIdentifier = AppInfo.getAppNameResId(this);
		}

		boolean showingInfo = false;
		// If we're re-creating after an orientation change, recover from saved instance state
		if (savedInstanceState != null) {
			// Restores the dialog fields, status text and refresh flags; a saved pending info item
			// counts as showing info for the load decision below.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo = pendingInfoItem != null;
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
		}

		// ======================================================================
		// Get call source
		// ======================================================================
		Intent intent = getIntent();
		// The "fromNotification" extra is read but its value is not kept.
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// ======================================================================================
		// If we need to expand the playlist
		// ======================================================================================
		if (!Radio53478_PlaylistManager.isLoading(this)) {

			// When the manager is idle, an expandable list is loaded from its saved file; a
			// non-expandable one is built directly from resources and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio53478_track_types, R.array.Radio53478_track_files);
			if (playlistExpandable) {

				// The maximum age is 0 when a track info dialog is showing or being fetched,
				// otherwise one day.
				needRefreshAction = true;
				// 1 day
				loadPlaylist(showingTrackInfo || showingInfo ? 0L : 86400000L);

			} else {

				// Builds the list with the same path, load mode and repeat setting that
				// expandPlaylist uses, taking the current shuffle mode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio53478/radio_playlist_158042_130378_53478";
				expander = expander.fromResources (this, R.array.Radio53478_track_files, R.array.Radio53478_track_titles,
						R.array.Radio53478_track_descriptions, R.array.Radio53478_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();

				// Show the list
				updateTrackList();
			}
		} else {

			// On a fresh start with the manager busy, expandability is worked out again; after
			// recreation the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio53478_track_types, R.array.Radio53478_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio53478_PlaylistManager.isExpanding(this)) {
				// refreshItem is still null this early, so this only sets startProgressWhenReady
				// for onCreateOptionsMenu.
				updateRefreshItem ();	// Run progress
			}
		}

		setVolumeControlStream (AudioManager.STREAM_MUSIC);

		// ======================================================================
		// Ad stuff
		// ======================================================================
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Store rotation so we know when we change it
		WindowManager wm = (WindowManager) getSystemService (WINDOW_SERVICE);
		// The current display rotation is stored in lastRotation when a display is available.
		Display display = wm.getDefaultDisplay ();
		if (display != null) {
			lastRotation = display.getRotation ();
		}

		// Passing -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady (int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background unchanged, but the text color is still
		// applied, and a text color of -1 falls back to the theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColors(textColor);
	}

	private void applyToolbarColors (int textColor) {
		// -1 means derive the text color from the toolbar theme. If the theme has
		// no toolbar style, the previous color stays.
		if (textColor == -1) {
			int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
			}
		} else {
			this.textColor = textColor;
		}

		// Set accent color using same theme
		accentColor = this.textColor;
		// The accent starts as the text color and becomes the theme tint when a toolbar theme
		// resolves.
		int toolbarId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarId != 0) {
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarId), this.textColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN and the title and time texts take the
		// same color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById (R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById (R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter (this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint () {
	}

	// =============================================================================================
	// onCreateOptionsMenu
	// =============================================================================================
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {

		// The share entry is forced into the toolbar when shareActionVisible, otherwise removed;
		// the refresh entry is kept only when needRefreshAction, and progress requested earlier
		// starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	// =============================================================================================
	// OnPrepareOptionsMenu
	// =============================================================================================
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		boolean prepared = super.onPrepareOptionsMenu(menu);

		return prepared;
	}

	// =============================================================================================
	// OnOptionsItemSelected
	// =============================================================================================
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Shuffle entries return unhandled so the superclass still processes them; repeat entries
		// count as handled only when a playlist exists.
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				handled = false;	// Allow menu to take it from here
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				handled = false;	// Allow menu to take it from here
				break;
			}
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.share: {
				String trackInfo = "";
				// The share text prefers the service's now-playing text, unless it is the no_track
				// string, followed by a shareable uri; without a current track it describes this
				// list's current row. Example: title "Song" and shareable uri "u" give the
				// listening_to text for "Song" followed by " u".
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						trackInfo = getString(R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.hasShareableUrl()) {
							if (trackInfo.length() > 0) {
								trackInfo += " ";
							}

							trackInfo += item2.uri;
						}
					}
				} else if (playlist != null) {	// Force title to current track

					int index = playlist.getCurrentIndex ();
					if (index != -1) {

						AudioItem audioItem = playlist.getCurrentItem();
						trackInfo = buildTrackDescription(audioItem);
					}
				}

				// An empty text falls back to "listening to" plus the app name, so the share
				// intent always has content.
				if (trackInfo.length() == 0) {
					trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appIdentifier));
				}

				Intent shareIntent = new Intent (Intent.ACTION_SEND);
				shareIntent.setType ("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
				startActivity (shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The scroll position and playback state are saved before expanding, so
				// updateTrackList can restore the scroll after the new list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		// Unhandled items return the superclass result; handled ones return true.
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
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {

		// The result code is not used; canWriteSettings is checked again, and on success
		// setAudioWithPermission continues into the storage permission step with the saved row.
		if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingItemId != -1) {
					setAudioWithPermission (pendingPermissionType, pendingItemId);
				}
			} else {
				// Either cancelled or denied
				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	// =============================================================================================
	// Show progress on the refresh action, or remember to do so once the menu is ready.
	// =============================================================================================
	private void updateRefreshItem () {
		// Expands the refresh action view when the item exists; otherwise it flags the request for
		// onCreateOptionsMenu, and the flag ends false whenever progress was started.
		boolean start = false;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		} else {
			start = true;
		}
		startProgressWhenReady = start;
	}

	// =============================================================================================
	// Hide progress on the refresh action (if there is one) and clear startProgressWhenReady.
	// =============================================================================================
	private void hideRefreshProgress () {
		// Collapses the refresh action view if present and clears the deferred flag, so progress
		// is not restarted on the next menu build.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	// =============================================================================================
	// Playlist manager requests
	// =============================================================================================
	private void loadPlaylist (long maxAgeMillis) {
		// The maximum age in milliseconds is forwarded to the manager, which answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.action.LOAD", null, this,
				Radio53478_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio53478_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist () {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio53478_PlaylistManager.class);
		// An empty list built with this screen's path and modes is placed in the manager before
		// the resource ids are sent, and the manager is asked to save after expanding; progress
		// starts on the refresh item.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio53478/radio_playlist_158042_130378_53478";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio53478_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio53478_track_files);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio53478_track_titles);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio53478_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio53478_track_types);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio53478_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	private void savePlaylistFile () {
		Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.action.SAVE", null, this,
				Radio53478_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", "Radio53478_playlist.json");
		// The intent carries only the file name, so the list to save is handed over through the
		// manager's static setter before the service starts.
		Radio53478_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// =============================================================================================
	// Track list
	// =============================================================================================
	private void updateTrackList () {
		// Creates the adapter the first time and otherwise swaps its list, then scrolls to the
		// "listIndex" preference (default 0), and finally handles pending autoplay when the
		// service exists.
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio53478));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a row plays when the service is stopped, or paused
				// on another list; a paused player on this same list is left alone. autoPlayTrack
				// is cleared whether or not it played.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void savePlaybackState () {
		// Stores the first fully visible row, using 0 when none is, plus the list's state name and
		// current index; commit writes synchronously.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause so the scroll position is available when the list is rebuilt.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onStop () {
		super.onStop();

		// Save list if not saved by now
		if (playlistExpandable) {
			// An expandable list is saved here unless the manager is already saving it.
			if (!Radio53478_PlaylistManager.isSaving(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding, unregistering and nulling the receivers mirrors onStart, which registers only
		// when the fields are null.
		if (serviceBound || bindRequested) {
			unbindService (playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again after restart.
		trackTitleView = null;
		seekBar = null;
		// Blinking starts again on reconnect while paused.
		if (blinkScheduler != null) {
			blinkScheduler.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility (View.VISIBLE);
		}
		hideRefreshProgress();
	}

	@Override
	protected void onRestart () {
		super.onRestart();

		// Only expandable lists react: an EXPANDED status triggers a new expansion, and SAVED
		// reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio53478_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart () {
		super.onStart();

		// The player type preference is read again on every start.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Bind and start the service to the player
		if (!serviceBound && !bindRequested) {
			// Binding uses the START action with the same player type extra used elsewhere, and
			// auto-creates the service.
			bindRequested = true;
			Intent bindIntent = new Intent ("com.mivorio.dev130378.app158042.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.mivorio.dev130378.app158042.extra.PLAYER_TYPE", 3);
			bindService (bindIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, which onStop restores after
		// unregistering.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.mivorio.dev130378.app158042.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app158042.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app158042.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Uses the service reference kept from an earlier connection, if any, before the new
		// binding completes.
		updatePlaybackUi();
	}

 	@Override
	protected void onDestroy () {

		// The info fetch is cancelled and the service reference dropped, so late callbacks find no
		// pending item.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {

		super.onSaveInstanceState(outState);

		// The pending info item is saved only when one exists; onCreate treats its presence as a
		// fetch in progress.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate reads 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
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
	protected void onRestoreInstanceState (Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume () {
		super.onResume();
	}

	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;
	/**
	 * An alias, so the context menu's request and the progress dialog share one managed dialog id.
	 */
	private static final int TRACK_INFO_DIALOG_REQUEST = GETTING_TRACK_INFO_DIALOG;

	@Override
	protected Dialog onCreateDialog (int id) {

		Dialog dialog = null;

		switch (id) {
			case TRACK_INFO_DIALOG: {

				// Get the track info layout and a builder for it
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				// The info layout is inflated anew for each creation, and trackInfoView points at
				// the latest one so onPrepareDialog and onSaveInstanceState use it.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						// OK Button
						.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick (DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						// Cancel listener
						.setOnCancelListener (new DialogInterface.OnCancelListener () {
							@Override
							public void onCancel (DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				// Create the dialog from the builder
				dialog = builder.create();
				
				break; }
			case GETTING_TRACK_INFO_DIALOG: {

				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next request creates a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel (DialogInterface dialog) {

						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				dialog = progress;
				break; }
			default:
				dialog = super.onCreateDialog (id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// Each section of heading, divider and text is hidden with GONE when its value is
				// empty, and shown with the text otherwise.
				if (showingTrackInfo && trackInfoView != null) {

					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString (R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById (R.id.artist_heading);
					View line = trackInfoView.findViewById (R.id.artist_line);
					text = (TextView) trackInfoView.findViewById (R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
						if (heading != null) {     heading.setVisibility (View.GONE); }
						if (line != null)    {       line.setVisibility (View.GONE); }
						if (text != null) {         text.setVisibility (View.GONE); }
					} else {
						if (heading != null) {     heading.setVisibility (View.VISIBLE); }
						if (line != null) {        line.setVisibility (View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById (R.id.album_heading);
					line = trackInfoView.findViewById (R.id.album_line);
					text = (TextView) trackInfoView.findViewById (R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
						if (heading != null) {     heading.setVisibility (View.GONE); }
						if (line != null)    {       line.setVisibility (View.GONE); }
						if (text != null) {         text.setVisibility (View.GONE); }
					} else {
						if (heading != null) {     heading.setVisibility (View.VISIBLE); }
						if (line != null) {        line.setVisibility (View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById (R.id.year_heading);
					line = trackInfoView.findViewById (R.id.year_line);
					text = (TextView) trackInfoView.findViewById (R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() == 0) {
						if (heading != null) {     heading.setVisibility (View.GONE); }
						if (line != null)    {       line.setVisibility (View.GONE); }
						if (text != null) {         text.setVisibility (View.GONE); }
					} else {
						if (heading != null) {     heading.setVisibility (View.VISIBLE); }
						if (line != null) {        line.setVisibility (View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById (R.id.shoutcast_heading);
					line = trackInfoView.findViewById (R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById (R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
						if (heading != null) {     heading.setVisibility (View.GONE); }
						if (line != null)    {       line.setVisibility (View.GONE); }
						if (text != null) {         text.setVisibility (View.GONE); }
					} else {
						if (heading != null) {     heading.setVisibility (View.VISIBLE); }
						if (line != null) {        line.setVisibility (View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}

					heading = trackInfoView.findViewById (R.id.description_heading);
					line = trackInfoView.findViewById (R.id.description_line);
					text = (TextView) trackInfoView.findViewById (R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
						if (heading != null) {     heading.setVisibility (View.GONE); }
						if (line != null)    {       line.setVisibility (View.GONE); }
						if (text != null) {         text.setVisibility (View.GONE); }
					} else {
						if (heading != null) {     heading.setVisibility (View.VISIBLE); }
						if (line != null) {        line.setVisibility (View.VISIBLE); }
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The scroll is restored in a posted runnable so it runs after layout,
							// and only when a description is present.
							final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroller != null) {
								scroller.post(new Runnable() {
									@Override
									public void run () {
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break; }
			case GETTING_TRACK_INFO_DIALOG: {

				final AudioItem item = pendingInfoItem;
				// With no pending item the dialog removes itself in a posted runnable, which runs
				// after preparation returns.
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run () {
								removeDialog (GETTING_TRACK_INFO_DIALOG);
							}
						});
					}
					return;
				}

				// Live streams are queried for stream info unless their uri failed last time, in
				// which case the dialog shows with empty info straight away.
				if (item.type.isLiveStream()) {

					if (isNewBadHtml (item.uri)) {
						pendingInfoItem = item;
						StreamInfoTask.DownloadListener listener = new StreamInfoTask.DownloadListener() {

							@Override
							public void onResult (ShoutcastInfo result) {
								showTrackInfo(item, result);
							}
							@Override
							public void onError (String url, int code) {
								lastBadHtml = item.uri;
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}

				} else {
					// For other items the fetch reads an asset or a url and forwards the result to
					// TrackInfoLoadedListener.
					pendingInfoItem = item;

					TrackInfoListener listener = new TrackInfoListener() {

						@Override
						public void onTrackInfo (TrackInfo result) {
							new TrackInfoLoadedListener(Radio53478.this, item).onTrackInfo(result);
						}
					};

					if (item.isAsset()) {
						MetadataLoader assetInfoTask = new MetadataLoader(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetName = item.uri;
							// Asset names are prefixed with the playlist folder, for example
							// folder "music" and uri "a.mp3" give "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetName = folder + "/" + assetName;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetName);
							assetInfoTask.execute(new AssetFileDescriptor[] { descriptor });
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still appears with the
							// item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run () {
										// Couldn't read the asset - show what we know
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
					} else {
						UrlInfoTask remoteInfoTask = new UrlInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { item.uri });
					}
				}
				break; }
		}
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad again once delayed ad loading is allowed.
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
			String permissions[], int[] grantResults) {
		
		// Request codes 1 to 3 are the menu groups that setAudioWithPermission used; a grant maps
		// them to a sound type and applies it to pendingItemId.
		switch (requestCode) {
			case CONTEXT_MENU_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, SOUND_TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemId, SOUND_TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound (pendingItemId, SOUND_TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// The pending fields are cleared after any result, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed ();
	}

	// ----------------------------------------------------------------------
	// Return true unless the device reports that it has no phone radio
	// ----------------------------------------------------------------------
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// ======================================================================
	// Returns true if this player is currently playing the current playlist
	// ======================================================================
	private boolean isPlayingThisPlaylist () {
		// Compares lists with isSamePlaylist only; it is true while paused or stopped as long as the
		// service holds this list.
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// ======================================================================
	// Button stuff
	// ======================================================================
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Pause shows only while playing this list, otherwise play shows, so exactly one of the two
	 * buttons is visible when both exist.
	 */
	private void updatePlayPauseButtons (boolean playing) {

		// We don't show pause if we're not playing this playlist in the media player
		boolean showPause = playing && isPlayingThisPlaylist();

		// Now update everything
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Acts only when the service holds this list; the title comes from the service when the cached
	 * view is null, and progressUpdater is scheduled one second later while playing.
	 */
	private void updatePlaybackUi () {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
					if (audioService.isPlaying() && currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// =============================================================================================
	// Indicator methods
	// =============================================================================================
	private Playlist.ShuffleMode getShuffleMode () {
		// A stored "PLAYLIST_MODE" wins; without one the playlist's mode, then the service's, then
		// SEQUENTIAL is used. An unknown stored name makes valueOf throw.
		String modeName = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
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

	private Playlist.RepeatMode getRepeatMode () {
		// Repeat comes only from the "REPEAT_MODE" preference, defaulting to OFF; playlist values
		// are not consulted.
		String modeName = getAudioPrefs().getString("REPEAT_MODE", null);
		return modeName != null ? Playlist.RepeatMode.valueOf(modeName) : Playlist.RepeatMode.OFF;
	}

	// ======================================================================================
	// Which sound types may be set from the context menu
	// ======================================================================================
	private boolean ringtoneAllowed = false;
	/**
	 * All three start false and are not changed in this class, so the matching context menu
	 * entries stay hidden unless set elsewhere.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean canWriteSettings () {
		// Before API 23 write-settings access is granted at install, so the check only runs on M
		// and later.
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void requestWriteSettingsPermission (int type, int index) {

		// Pending fields are kept through the positive button, which opens the system
		// write-settings screen for this package; onActivityResult then resumes or clears them.
		pendingPermissionType = type;
		pendingItemId = index;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener () {

			@Override
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app158042"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener () {

			@Override
			public void onCancel (DialogInterface dialog) {

				pendingPermissionType = -1;
				pendingItemId = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message, clickListener, cancelListener);
	}

	private void setPlaylistMode (Playlist.ShuffleMode mode, String message) {
		// Both the activity's list and the service's list are updated, since they may be different
		// objects; the choice is committed synchronously, and a toast shows only for a non-empty
		// message, which the menu path passes as null.
		if (playlist != null) {	// Update any list (might change to another)
			playlist.shuffleMode = mode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode (Playlist.RepeatMode mode, String message) {

		// The service is updated through setRepeatMode and the activity's list directly, then the
		// mode is committed to preferences.
		if (audioService != null) {
			audioService.setRepeatMode (mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void showToast (String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so quick toggles replace its text instead of
			// queuing new toasts.
			if (toast == null) {
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText (message);
				toast.show ();
			}
		}
	}
	
	private SharedPreferences getAudioPrefs () {

		// A named file rather than getPreferences, whose file is tied to the activity's class
		// name, so other code opening the same name reads these modes.
		return getSharedPreferences ("com.mivorio.dev130378.app158042.AudioActivity", MODE_PRIVATE);
	}

	// Whether a cached file for the given name exists on storage
	private boolean cachedFileExists (String fileName) {
		// False without a bound cache service or with an empty name; otherwise the file at the
		// cache service's path must exist.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// =============================================================================================
	//
	// =============================================================================================
	private int lastRotation = -1;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread.
	 */
	private final Handler handler = new Handler();

	// =============================================================================================
	// Background sync of the cache state with the playlist
	// =============================================================================================
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Reconciles cache records with storage and player state in the background and redraws the
		 * rows when something changed; the activity field must be set before execute.
		 */
		Radio53478 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// Storage and download availability are sampled once per run and reused for every
				// row.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item stands in for the current
					// one, so no row matches it.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled so onStop's cancel ends the pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A row flagged downloaded whose file is gone loses the flag; a
								// row in DOWNLOADED state without the flag gains it if the file
								// exists, otherwise its state resets to NONE.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued rows start downloading when allowed; rows marked playing
								// or streaming that are not the service's current item become
								// STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row mirrors the service as STREAMING, PLAYING or PAUSED;
							// when the service is stopped the row is skipped.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flag and file existence are
					// reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemDownloaded(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemDownloaded(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when the task was not cancelled and reported a change.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
