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

/**
 * Runs each intent one at a time on a single worker thread, except CANCEL, which onStartCommand
 * acts on at once. Status is persisted to SharedPreferences so other components can poll it
 * through readStatus without binding.
 */
public class Radio93753_PlaylistManager extends IntentService {

	private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.broadcast.";
	private static final String PREFERENCES = "com.mivorio.dev130378.app158042.Radio93753.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app158042.Radio93753.PlaylistManager.action.";

	/**
	 * Used when broadcasting a successful load
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Used when a load is unsuccessful
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Used when broadcasting a successful expansion
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Used when an operation fails or is cancelled
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/*
	 * Extras are constants used to get information passed into actions or broadcasts.
	 */
	/** Used to access the playlist filename extra */
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
	/** Used to access the resource ID indicating an array of filenames */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
	/** Used to access the playlistId extra */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
	/** Used to access the resource ID indicating an array of titles */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
	/** Used to access the resource ID indicating an array of descriptions */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Used to access the resource ID indicating an array of track types */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Used to access the status */
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
	/** Used to access the maxAgeMilliseconds extra */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Used to access the shouldSave extra */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the action that loads a playlist */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/** Name of the action that expands a playlist */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	/** Name of the action that saves a playlist */
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/** Name of the action that cancels any active expand or load tasks */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Called when the service is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** 
	 * Constructor 
	 */
	public Radio93753_PlaylistManager() {
		super("Radio93753_PlaylistManager");
	}

	/**
	 *  Get the static currentPlaylist variable.
	 *  This method should only be used by certain activities to get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Get the prefix shared by the names of this service's actions and broadcasts.
	 */
	public static String getPrefix() {
		// PREFERENCES plus "." is the common start of BROADCAST_PREFIX and ACTION_PREFIX, but not
		// of the extra names, which use a different path.
		return PREFERENCES + ".";
	}

	/**
	 * Set the static currentPlayllist field to the specified playlist.
	 * This does not modify the original playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio93753_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Get an intent that will have the PlaylistManager load a playlist with the specified filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio93753_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Read the status from the SharedPreferences given in the context.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			// An absent key yields UNKNOWN, but a stored string that is not a PlaylistStatus name
			// makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set the status into the SharedPreferences
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError and the not-loaded broadcast read it.
		// commit() writes synchronously, so readStatus sees the value once this returns.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor writer = preferences.edit();
			if (writer != null) {
				writer.putString(STATUS_KEY, newStatus.name());
				writer.commit();
			}
		}
	}

	/**
	 * Put error information into an intent and broadcast it.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this, since the broadcast carries the status field as
		// it is now.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Check the current status to see if it is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check to see if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check to see if the status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the service is destroyed
	 */
	@Override
	public void onDestroy() {
		// try to stop the load, if necessary
		if (status != PlaylistStatus.SAVING) {
			// Skipped while saving, because loader then holds the save loader made in
			// savePlaylist, not a load.
			if (loader != null && ( loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// try to stop the expansion, if necessary
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called by the system when a new intent arrives. 
	 * All commands are executed here, on a worker thread.
	 * So when commands are received, they are placed in a queue and then executed in order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcastIntent = null;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent.
				// createLoadIntent always passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// was the load task cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					// Did we successfully load a playlist?
					if (playlist != null) {
						//broadcast that we have loaded a playlist
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting so receivers calling getCurrentPlaylist
							// get the new playlist.
							Radio93753_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// broadcast not loaded
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				String playlistId = null;
				// Expands whatever a previous load or setCurrentPlaylist stored. With nothing
				// stored, the expand fails with ERROR_EXPANDING.
				Playlist basePlaylist = Radio93753_PlaylistManager.currentPlaylist;
				setStatus(PlaylistStatus.EXPANDING);
				if (basePlaylist != null) {
					playlistId = basePlaylist.id;
					// A missing extra leaves 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename with the flag set still
					// yields true, and savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// check if the task has been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						// make sure that the base playlist exists
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								final String[] filenames = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] types = res.getStringArray(trackTypesResourceId);
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
							}
						}
					}
					// was the expand task cancelled?
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// did we successfully create a playlist?
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							//broadcast that we have expanded a playlist
							if (expandedPlaylist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before broadcasting, as with a load.
								Radio93753_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save follows the EXPANDED broadcast, so listeners get
							// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR.
							if (shouldSave) {
								// save the playlist
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					//  don't have a basePlaylist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A missing filename or no current playlist ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(Radio93753_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called to process cancel intents immediately instead of waiting for the service to process a queue of intents.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check if this action should be handled immediately
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a running load or expansion
			// can be stopped mid-task.
			if (ACTION_CANCEL.equals(action)) {
				// signal cancel so we consume any intents added to the queue later (such as expand intent)
				cancelled = true;
				// try to stop the loading if necessary
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Besides stopping the service, onDestroy repeats the cancellation of any pending
				// or running loader and expander.
				this.stopSelf();
			}
		}
		// Every intent, including CANCEL, is still queued. onHandleIntent does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Tries to load a playlist from disk.
	 * Returns null if it is missing, too old, cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();  
		if (loader != null) {
			try {
				// Taken before loading so the age is measured from when the load began. Example:
				// timestamp 7,200,000 ms before this and maxAge 3,600,000 gives age 7,200,000 >
				// 3,600,000, so STALE.
				final long beginLoad = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// check the age of the playlist
				final long age = beginLoad - loader.timestamp;
				// A negative age means a modification time after beginLoad; it is treated as stale
				// too.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					// we need a new playlist
					// do not proceed with load
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is set only after the age check passes.
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				// This handler must stay before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Saves the playlist to the specified file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here makes onDestroy see the save loader, which the SAVING status
			// then keeps from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// broadcast that we have saved a playlist
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** The manager for broadcasting messages */
	private LocalBroadcastManager broadcastManager;
	/** The object that loads a playlist */
	private volatile Playlist.PlaylistLoader loader;
	/** The object that expands a playlist */
	private volatile Playlist.PlaylistExpander expander;
	/** A flag indicating if a command has cancelled this service */
	private volatile boolean cancelled;
	/** Static reference to the currently active playlist */
	private static Playlist currentPlaylist;
	/** The current status of the playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
