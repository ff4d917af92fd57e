/*
 * Runs playlist load, expand and save requests one at a time on a background worker as an
 * IntentService, and reports each outcome as a local broadcast keyed by action. Every request
 * first records a status that setStatus keeps both in a field and in shared preferences, so the
 * static getStatus, isLoading, isSaving and isExpanding checks can read it without a service
 * instance. A loaded or expanded playlist is cached in a static field, which an expand reads as
 * its base and a later save writes out. Cancel requests are caught in onStartCommand on the main
 * thread, flagging the running loader or expander, and the worker checks those flags once loading
 * or expanding returns.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app158042.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app158042.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app158042.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio12352_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app158042.Radio12352.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158042.PlaylistManager.extra.";

	//actions
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * ACTION_CANCEL is acted on in onStartCommand as soon as it arrives; the other three actions
	 * wait their turn in onHandleIntent.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	//extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Read as a long; a value of 0 or less lets a playlist of any age load.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * The four resource-id extras name string-array resources that ACTION_EXPAND reads for the
	 * added tracks' files, titles, descriptions and track types.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
			
	//broadcasts
	private static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app158042.Radio12352.PlaylistManager.broadcast.";
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers inside this app
	 * process see them; they carry the filename and/or playlist id extras.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Sent when loading ends without a playlist and without cancellation; its EXTRA_STATUS tells
	 * cases such as STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	//shared preference for storing playlist status
	private static final String SHARED_PREFERENCE = "com.mivorio.dev130378.app158042.Radio12352.PlaylistManager";
	private static final String SHARED_PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Mirror of the last status written by setStatus; broadcastError reads this copy, so setStatus
	 * must run before each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread flag these objects while
	 * the worker thread uses them; each new load or save replaces loader.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Set only by a cancel request; once set, later loads and expands in this instance report as
	 * cancelled until stopSelf ends it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	//cache of current playlist
	 private static Playlist currentPlaylist;
	
	public Radio12352_PlaylistManager() {
		super("Radio12352_PlaylistManager");
	}
	
	/**
	 * Builds a load request with a max age of 0, which makes loadPlaylist accept the stored
	 * playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio12352_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
		
	}
	
	/**
	 * Loads the named file and returns the playlist only when the load neither failed nor was
	 * cancelled and the file is young enough; the age is measured against a time taken before
	 * loading starts.
	 */
	@SuppressWarnings("resource")
	private Playlist loadPlaylist(String filename, long maxAgePlaylistMillisecs) {
		Playlist resultPlaylist = null;
		
		loader = new PlaylistLoader();

		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// If the loader was cancelled, status stays as the caller set it and null is
				// returned. If it failed, status becomes ERROR_LOADING and null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAge = now - loader.timestamp;
		
					// Example: with the one-day default and a timestamp 90,000,000 ms back, the
					// age exceeds 86,400,000, so the status becomes STALE and null is returned. A
					// timestamp in the future gives a negative age, also STALE unless the max age
					// is 0 or less.
					if (maxAgePlaylistMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgePlaylistMillisecs)) {
						resultPlaylist =  loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(resultPlaylist);
					} else {
						//playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// Listed before the IOException catch, as its subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		
		}
		
		return resultPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it reflects whichever instance last called setStatus, or
	 * UNKNOWN when nothing is stored; PlaylistStatus.valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(SHARED_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));							
		}	

		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so one expand shows up in isLoading, isSaving
	 * and isExpanding alike.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return status == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Null or empty input is reported as ERROR_SAVING with an error broadcast and nothing written.
	 * Otherwise the playlist is wrapped in a new loader that replaces the loader field, so a
	 * cancel arriving during the save targets it; on success the status becomes SAVED and
	 * BROADCAST_PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		loader = new PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
			broadcastManager.sendBroadcast(broadcastIntent);
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * Updates the field first, then commits the name synchronously to shared preferences, so a
	 * static getStatus call afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}	
	
	/**
	 * Always carries the current status; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);

	}	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			// Only a loader still running or pending is marked CANCELLED; a finished one keeps its
			// state.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				//load
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms,
				// one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel flag on either the loader or an expander left from an earlier
					// expand in this instance makes the load count as cancelled, and this is
					// checked before the playlist result.
					final boolean isLoaderBusy = (loader != null && loader.isCancelled());
					final boolean isExpanderBusy = (expander != null && expander.isCancelled());

					if (cancelled || isLoaderBusy || isExpanderBusy) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// The playlist becomes the cached current one before the loaded broadcast
						// goes out, so receivers calling getCurrentPlaylist get it.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						//save as current playlist
						currentPlaylist = playlist;
						
						if (playlist != null) {
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						//failed to load - possibly playlist exists but too old, or no longer exists or other errors
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name()); //value set by loadPlaylist(...)
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				//expand
				playlist = null;

				// Snapshot of the static cache, read once so the expand works on one playlist even
				// if setCurrentPlaylist replaces the cache meanwhile.
				final Playlist currentPlaylist = Radio12352_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id; //for error broadcast
					
					// Missing extras give 0, and getStringArray throws Resources.NotFoundException
					// for an id with no resource, so callers must pass all four arrays.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here; a null one passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						if (currentPlaylist != null){
						final Resources resources = getResources();
						if (resources != null) {
							// The new expander starts from the current playlist's id and title and
							// copies its description, author, image URL and link before the
							// resource tracks are added.
							expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.link = currentPlaylist.link;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}}
					}
					
					// Checked after build returns, so a cancel that arrived during expanding leads
					// to CANCELLED_EXPANDING and the built playlist is neither cached nor
					// announced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						
						//AudioService gets the expanded playlist, not the original one
						AudioService.onPlaylistExpanded(playlist);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Caching the expanded playlist means a later ACTION_SAVE writes it rather
						// than the original.
						if (playlist != null) {
							//save as current playlist
							Radio12352_PlaylistManager.currentPlaylist = playlist;						
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);						
						}
						
						// The save runs inside this same request, after the expanded broadcast,
						// and moves the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist the static cache holds at this moment; with none cached,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
								
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand(...)
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier request. stopSelf leads to onDestroy,
	 * which cancels any loader or expander still running; the cancel intent is still passed to
	 * super and queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				//stop all activity and stop our service
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
