/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with getActionPrefix(). Every
 * state change goes through setStatus, which keeps the volatile status field and also commits it
 * to private SharedPreferences, so the static helpers readStatus, isLoading, isExpanding and
 * isSaving can query it from other components. A loaded or expanded playlist is kept in the static
 * currentPlaylist, and EXPAND and SAVE read it, so they need an earlier LOAD or setCurrentPlaylist
 * call. Cancellation comes in through onStartCommand on the main thread, which sets flags that
 * onHandleIntent checks after its work.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio31984_PlaylistManager extends IntentService {
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app158042.Radio31984.PlaylistManager.action.SAVE";
	/**
	 * Broadcast suffixes are appended to getActionPrefix(), so for example an error broadcast's
	 * action is PREFS_NAME followed by ".broadcast.ERROR".
	 */
	private static final String BROADCAST_ERROR_SUFFIX = "broadcast.ERROR";
	private static final String BROADCAST_EXPANDED_SUFFIX = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_LOADED_SUFFIX = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED_SUFFIX = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED_SUFFIX = "broadcast.PLAYLIST_SAVED";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the max age used only when a LOAD intent has no
	 * max-age extra.
	 */
	private static final long DAY_MILLISECS = 86400000L;
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app158042.Radio31984.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND write it and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistExpander expander;

	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio31984_PlaylistManager() {
		super("Radio31984_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so any readable file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio31984_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		long defaultMaxAge = Long.valueOf(0);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only the
	 * stale, missing, unreadable and failed cases set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from the moment loading starts, not from when it finishes.
				long timeBegin = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAge 86,400,000 and a timestamp two days before timeBegin,
					// ageMillis is 172,800,000, which exceeds maxAge, so the status becomes STALE
					// and null is returned. A negative age, meaning a timestamp in the future, is
					// also treated as stale.
					long ageMillis = timeBegin - loader.timestamp;
					if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when the preference is missing. Otherwise it turns the stored name back into
	 * an enum with valueOf, which works because setStatus always stores newStatus.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			String statusStr = null;
			if (statusPrefs.contains(PREFS_STATUS)) {
				statusStr = statusPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFS_NAME + '.';
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. On success only the SAVED broadcast with the filename
	 * is sent.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename) {
		if (newPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + BROADCAST_SAVED_SUFFIX);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor prefsEditor = statusPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS, newStatus.name());
				// commit() writes synchronously, so a static reader sees the new status as soon as
				// this returns. It blocks the calling worker thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends whatever status is current, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR_SUFFIX);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading and saving, because an expand request can end in a
		// save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not marked cancelled while the status is SAVING. The expander is cancelled
		// whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent sourceIntent) {
		Intent intent = sourceIntent;
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// load a playlist
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The DAY_MILLISECS default only applies when the extra is absent; createLoadIntent
			// always sets 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				// Attempt load
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load and takes priority. Even a successfully
				// loaded playlist is discarded with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_LOADED_SUFFIX);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is stored before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + BROADCAST_NOT_LOADED_SUFFIX);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// expand current playlist
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				Playlist expandedPlaylist = null;
				String oldPlaylistId = playlist.id;
				// Resource IDs default to 0 when the extra is absent. All four arrays are read
				// from these IDs further down.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a non-empty filename and a true flag. A null filename passes this
				// test, but savePlaylist then reports ERROR_SAVING.
				boolean saveFile = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// This flag is set by a CANCEL that arrived before expansion began.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander was cancelled while addTracks or build was running. The error
				// carries the pre-expansion playlist id.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_EXPANDED_SUFFIX);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast goes
						// out.
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on from
					// EXPANDED to SAVING and SAVED or ERROR_SAVING.
					if (saveFile) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// save a playlist
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again itself, and reports an error if no current playlist
			// exists.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent reaches the worker queue, so CANCEL takes
		// effect on work that is already running. stopSelf then triggers onDestroy, which cancels
		// pending loaders and expanders again.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to super and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
