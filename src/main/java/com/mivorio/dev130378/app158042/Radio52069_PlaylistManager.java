/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and records the current step as a PlaylistStatus
 * in private shared preferences. onHandleIntent dispatches on the intent action to loadPlaylist or
 * to the expansion path, which may end by calling savePlaylist. setStatus updates the volatile
 * field and also persists it, so static helpers such as isLoadingOrExpanding can query progress
 * from other components through readStatus. A CANCEL intent is handled earlier, in onStartCommand,
 * which marks the active loader and expander cancelled while a request is still running. The
 * loaded or expanded playlist is held in a static field that callers reach through the static
 * accessors.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio52069_PlaylistManager extends IntentService {
	/**
	 * Static, so the playlist outlives each service instance; the load and expand branches replace
	 * it, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio52069_PlaylistManager() {
		super("Radio52069_PlaylistManager");
	}

	// Load a playlist.
	private static final String LOAD = getPackagePrefix() + "action.LOAD";

	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so a file loaded through this intent
	 * is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Radio52069_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME, filename);
		intent.putExtra(PLAYLIST_MAX_AGE, 0L);
		return intent;
	}

	// Expand a playlist.
	private static final String EXPAND = getPackagePrefix() + "action.EXPAND";
	private static final String FILES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Save a playlist.
	private static final String SAVE = getPackagePrefix() + "action.SAVE";

	// Playlist has been loaded.
	private static final String PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

	// Playlist couldn't be loaded.
	private static final String PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Playlist has been expanded.
	private static final String PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

	// Playlist has been saved.
	private static final String PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	// An error has occurred.
	private static final String ERROR = getPackagePrefix() + "broadcast.ERROR";

	// Cancel whatever is currently happening.
	private static final String CANCEL = getPackagePrefix() + "action.CANCEL";

	// The playlist filename.
	private static final String PLAYLIST_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";

	// The current status to include with error broadcasts.
	private static final String PLAYLIST_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";

	// The playlist ID.
	private static final String PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";

	// Maximum age for the playlist.
	private static final String PLAYLIST_MAX_AGE = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// The prefix for various items.
	public static String getPackagePrefix() {
		return "com.mivorio.dev130378.app158042.Radio52069.PlaylistManager.";
	}

	private static final String NAME = "com.mivorio.dev130378.app158042.Radio52069.PlaylistManager";
	private static final String STATUS = "STATUS";

	// Read the previous status value.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing is stored; setStatus writes the enum name, which
		// valueOf maps back.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// See if we're loading or expanding a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so it works from other
		// components without a service instance.
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	// See if we're expanding a playlist.
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	// See if we're saving or expanding a playlist.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	// Create broadcast manager.
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Stop the loader or expander.
	@Override
	public void onDestroy() {
		// A save in progress keeps its loader untouched, while a pending or running load is marked
		// cancelled; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Respond to calls.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playList = loadPlaylist(filename, maxAge);
					// Checked after loadPlaylist returns because CANCEL can arrive on the main
					// thread during the load; any of the three flags turns the result into a
					// CANCELLED_LOADING error, even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playList != null) {
							Intent broadcastIntent1 = new Intent();
							broadcastIntent1.setAction(PLAYLIST_LOADED);
							broadcastIntent1.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playList;
							broadcastIntent1.putExtra(PLAYLIST_FILENAME, filename);
							broadcastIntent1.putExtra(PLAYLIST_ID, playList.id);
							broadcastManager.sendBroadcast(broadcastIntent1);
						} else {
							Intent broadcastIntent1 = new Intent();
							broadcastIntent1.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent1.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent1.putExtra(PLAYLIST_STATUS, status.name());
							broadcastIntent1.putExtra(PLAYLIST_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent1);
						}
					}
				} else {
					// A null or empty filename never reaches the loader and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playList = null;
				// Snapshot of the static field, so the whole expansion works from one playlist
				// even if setCurrentPlaylist is called meanwhile.
				Playlist savedPlaylist = currentPlaylist;
				String placeholderPlaylistId = null;
				if (savedPlaylist != null) {
					placeholderPlaylistId = savedPlaylist.id;
					int filesId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PLAYLIST_FILENAME);
					// An empty filename disables saving, but a null one passes this test: with the
					// flag set, savePlaylist(playList, null) then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylist.id);
						return;
					} else {
						if (savedPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander copies the saved playlist's id, title and metadata,
								// appends tracks from the four string arrays, and build returns
								// the new playlist.
								expander = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesId);
									String[] titles = resources.getStringArray(titlesId);
									String[] descriptions = resources.getStringArray(descriptionsId);
									String[] trackTypes = resources.getStringArray(trackTypesId);
									expander.description = savedPlaylist.description;
									expander.author = savedPlaylist.author;
									expander.imageUrl = savedPlaylist.imageUrl;
									expander.link = savedPlaylist.link;
									playList = expander
											.addTracks(files, titles,
											descriptions, trackTypes)
											.build();
								}
							}
						}
					}
					// CANCEL can cancel the expander from onStartCommand while addTracks runs, so
					// the result is checked only after this test.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, placeholderPlaylistId);
					} else {
						if (playList != null) {
							// EXPANDED is set before the notification and broadcast, so
							// isExpanding already returns false when receivers run.
							setStatus(PlaylistStatus.EXPANDED);
							// Notified with the expanded playlist; currentPlaylist is replaced
							// by it below.
							AudioService.onPlaylistExpanded(playList);
							if (playList != null) {
								Intent broadcastIntent1 = new Intent();
								broadcastIntent1.setAction(PLAYLIST_EXPANDED);
								broadcastIntent1.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playList;
								broadcastIntent1.putExtra(PLAYLIST_ID, playList.id);
								broadcastManager.sendBroadcast(broadcastIntent1);
							}
							// Saving happens after the expanded broadcast; status then moves to
							// SAVING and on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playList, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, placeholderPlaylistId);
						}
					}
				} else {
					// With no current playlist the id is still null, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, placeholderPlaylistId);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME));
			} else if (CANCEL.equals(action)) {
				// Do nothing - this is handled in onStartCommand.
			}
		}
	}

	// Handle commands.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel the loader and expander immediately
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches the running request at once instead of waiting behind it in the worker
			// queue.
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	// Load a playlist.
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playList = null;
		// Each load creates a new loader in the shared field, so onDestroy and CANCEL act on the
		// latest one.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		try {
			loader.load(this, filename);
			// A cancelled load returns null without changing status, leaving onHandleIntent's
			// cancellation check to set CANCELLED_LOADING; a failed load sets ERROR_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// now is taken before loading. With maxAge 86,400,000 (one day), a timestamp two hours
			// earlier gives age 7,200,000 and the playlist is FRESH; thirty hours earlier gives
			// STALE and null. A timestamp after now makes age negative, which is also STALE unless
			// maxAge is 0 or less.
			long age = now - loader.timestamp;
			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
				playList = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playList);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playList;
	}

	// Save a playlist.
	private void savePlaylist(Playlist playList, String filename) {
		if (playList == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field with a loader wrapping the playlist, replacing any loader
			// left by an earlier load; onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playList);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent1 = new Intent();
				intent1.setAction(PLAYLIST_SAVED);
				intent1.addCategory(Intent.CATEGORY_DEFAULT);
				intent1.putExtra(PLAYLIST_FILENAME, filename);
				broadcastManager.sendBroadcast(intent1);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// Save the current status.
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast read it;
		// commit writes synchronously, so readStatus in other components sees the new value
		// immediately.
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	// Broadcast an error.
	private void broadcastError(String filename, String playlistId) {
		Intent intent1 = new Intent();
		intent1.setAction(ERROR);
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so each caller sets the status before calling this.
		intent1.putExtra(PLAYLIST_STATUS, status.name());
		if (filename != null) {
			intent1.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent1.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent1);
	}
}
