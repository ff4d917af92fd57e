/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Progress is kept as a PlaylistStatus in a field and in a SharedPreferences entry, so other
 * components can query it through the static helpers without an instance. Each result is reported
 * through a local broadcast. The static currentPlaylist is the shared state between jobs: LOAD
 * sets it, EXPAND reads and replaces it, and SAVE writes it to a file. CANCEL is acted on in
 * onStartCommand on the main thread, setting flags that the running job checks.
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

public class Radio12349_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it;
	 * setStatus mirrors every write into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and expander of the running job are kept in fields so onStartCommand and
	 * onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static, so it outlives each intent and service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Radio12349_PlaylistManager() {
		super("Radio12349_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD",
				null,
				context,
				Radio12349_PlaylistManager.class);
		result.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and is fresh enough.
	 * Example: max age 86,400,000 ms and a timestamp 25 hours old gives an age of 90,000,000,
	 * which is larger, so the status becomes STALE and null is returned. A timestamp in the future
	 * gives a negative age and is also STALE. Time is sampled before loading, so the age counts
	 * from the start of the call.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				boolean canceled = playlistFile.isCancelled();
				boolean failed = playlistFile.isFailed();
				// If the loader was cancelled or failed, the result stays null. A cancelled
				// load leaves the status LOADING; a failed one sets ERROR_LOADING.
				if (!canceled && !failed) {
					long loadedTimeMillis = playlistFile.timestamp;
					long lastLoadedAgoMillis = now - loadedTimeMillis;
					if (maxAgeMilliseconds > 0 && (lastLoadedAgoMillis < 0L || lastLoadedAgoMillis > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (failed) {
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
	 * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences sharedPreferences = context.getSharedPreferences(
	    		"com.mivorio.dev130378.app158042.Radio12349.PlaylistManager",
	    		Context.MODE_PRIVATE);
	    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
	    	result = PlaylistStatus.valueOf(
	    			sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
	    return result;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix, for example the prefix
	 * followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app158042.Radio12349.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast. On success it broadcasts PLAYLIST_SAVED and returns early so the error path is
	 * not reached. An IOException falls through to it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call made right after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
	    SharedPreferences sharedPreferences = getSharedPreferences(
	    		"com.mivorio.dev130378.app158042.Radio12349.PlaylistManager",
	    		Context.MODE_PRIVATE);
	    if (sharedPreferences != null) {
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	if (editor != null) {
				editor.putString("STATUS", status.name());
		        editor.commit();
	    	}
	    }
	}

	/**
	 * Carries the current status name so receivers can tell which operation failed. The filename
	 * and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while a save is in progress, so a save already under way is
		// not interrupted.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is written before the filename is checked, so readers see progress at
				// once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
				long maxAgeMilliseconds = intent.getLongExtra(
						"com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
				else {
					Playlist loaded = this.loadPlaylist(filename, maxAgeMilliseconds);
					// Any of the three cancel signals wins over the load result and is reported as
					// CANCELLED_LOADING.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					}
					else if (loaded != null) {
						if (loaded != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a load succeeds.
							currentPlaylist = loaded;
							i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
							i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist set by an earlier LOAD or by
				// setCurrentPlaylist; without one it reports ERROR_EXPANDING and stops.
				Playlist toExpand = currentPlaylist;
				Playlist expanded = null;
				String id = null;
				boolean save = false;
				int filesId = 0;
				int titlesId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				String filename;
				if (toExpand != null) {
					id = toExpand.id;
					// Each resource id defaults to 0, which names no resource, so all four extras
					// must be supplied or getStringArray throws Resources.NotFoundException.
					filesId = intent.getIntExtra(
							"com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra(
							"com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra(
							"com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra(
							"com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
					return;
				}
				// A cancel that arrived before expansion returns without creating an expander.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, toExpand.id);
					return;
				}
				else if (toExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// Metadata is copied from the source playlist before the tracks are
							// added and the playlist is built.
							expander.description = toExpand.description;
							expander.author = toExpand.author;
							expander.imageUrl = toExpand.imageUrl;
							expander.link = toExpand.link;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked first, then success; anything else, including no
				// Resources, ends in ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, id);
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						i.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						broadcastManager.sendBroadcast(i);
					}
					// Saving happens after the EXPANDED broadcast, so the status then moves on to
					// SAVING and SAVED or ERROR_SAVING.
					if (save) {
						this.savePlaylist(expanded, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, id);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds at the time; a null playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
