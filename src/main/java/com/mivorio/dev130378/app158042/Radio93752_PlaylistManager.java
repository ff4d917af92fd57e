/*
 * Runs playlist work (loading a playlist from a file, expanding the current playlist with tracks
 * from string-array resources, and saving it) on the single worker thread of an IntentService, so
 * requests run one at a time in arrival order. Each step writes its status to a private
 * SharedPreferences file, so the static readers can poll it from outside the service, and reports
 * its outcome through LocalBroadcastManager. The static currentPlaylist links the actions: a
 * successful load or expand stores it, and expand and save read it. A cancel request is acted on
 * in onStartCommand on the main thread, and the volatile fields carry it to the worker.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio93752_PlaylistManager extends IntentService {
    /**
     * The prefix that every ACTION_ and BROADCAST_ constant starts with; the EXTRA_ keys lack the
     * "Radio93752." segment and do not share it.
     */
    public static String getActionPrefix() { 
    	return "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.";
    }
    
    /**
     * onHandleIntent matches these actions; onStartCommand also checks ACTION_CANCEL before the
     * intent joins the queue.
     */
    public static final String ACTION_LOAD 			= "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE 			= "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND 		= "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL 		= "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.action.CANCEL";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
    /**
     * When absent from a load intent, onHandleIntent uses 86400000 ms (one day); a value of 0 or
     * less turns the staleness check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The next four keys hold resource ids of parallel string arrays for an expand; each defaults
     * to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
    
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get them; ERROR
     * and PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158042.Radio93752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps it equal to the persisted value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel in onStartCommand on the main thread and checked by the worker in the
     * load and expand paths.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel the task the worker is
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it survives the service being stopped and recreated; getCurrentPlaylist and
     * setCurrentPlaylist give other classes access.
     */
    private static Playlist currentPlaylist;

	/**
     * Creates an intent to load a playlist. If another load is already in progress, this intent
     * will be queued to run after the other load, so first cancel any existing load if you want this
     * load to run ASAP.
     * @param context The calling context.
     * @param filename The location to load the playlist from.
     * @return An intent handled by this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent serviceIntent = new Intent(ACTION_LOAD);
		serviceIntent.setClass(context, Radio93752_PlaylistManager.class);
		serviceIntent.putExtra(Radio93752_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 fails the maxAgeMillis > 0 test in performLoad, so a playlist of any age
		// is accepted rather than being reported STALE.
		serviceIntent.putExtra(Radio93752_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
    }

	public Radio93752_PlaylistManager() {
        super("Radio93752_PlaylistManager");
    }

    /**
     * Returns the playlist only when the loader finishes without cancel or failure and is new
     * enough. For example, with a max age of 86400000 and a timestamp 25 hours old, the age is
     * 90000000 and exceeds the limit, so the status becomes STALE and null is returned. A
     * timestamp in the future gives a negative age and is also stale.
     */
    private Playlist performLoad(String filename, long maxAgeMillis) {
    	PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
    	Playlist result = null;
		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	        	// Taken before load() runs, so the time spent loading does not count toward the
	        	// age.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	// A cancelled load returns null without touching the status, so it stays
	        	// LOADING, as onHandleIntent set it. A failed load ends in ERROR_LOADING.
	        	if (!loader.isCancelled() && !loader.isFailed()) {
	            	long age = now - loader.timestamp;
	            	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	            		newStatus = PlaylistStatus.STALE;
	            	} else {
	            		result = loader.getPlaylist(this);
	            		// FRESH is persisted and AudioService is told before the caller broadcasts
	            		// PLAYLIST_LOADED.
	            		setStatus(PlaylistStatus.FRESH);
	                	AudioService.onPlaylistLoaded(result);
	                	return result;
	            	}
	        	} else if (loader.isCancelled()) {
	        		return result;
	        	}
	    	} catch (FileNotFoundException f) {
	    		newStatus = PlaylistStatus.NOT_FOUND;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		newStatus = PlaylistStatus.ERROR_LOADING;
	    	}
	    	// Reached for stale, failed, missing-file and I/O-error outcomes; each persists its
	    	// own status.
	    	setStatus(newStatus);
    	}
    	return result;
    }

    /**
     * Reads the persisted status.
     * @param contextWrapper The current context.
     * @return The current or most recent status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// Returns UNKNOWN when nothing has been written yet. The key is written only by setStatus
    	// with an enum name, so valueOf can map it back.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app158042.Radio93752.PlaylistManager", Context.MODE_PRIVATE);
    	if (pref != null && pref.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * ERROR broadcast that carries the filename if it is non-null. Only a completed save sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
    	boolean saved = false;
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlistToSave);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				saved = true;
    	        	Intent broadcastIntent = new Intent();
    	        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	        	broadcastManager.sendBroadcast(broadcastIntent);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

    /**
     * commit() writes synchronously, so the new status is on disk before the worker goes on. This
     * is acceptable because this method is called only from the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences pref = getSharedPreferences("com.mivorio.dev130378.app158042.Radio93752.PlaylistManager", Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor edit = pref.edit();
    		if (edit != null) {
    			edit.putString("STATUS", newStatus.name());
    			edit.commit();
    		}
    	}
    }
    
    /**
     * Reads the status field for EXTRA_STATUS, so callers must call setStatus before this to
     * report the right cause.
     */
    private void broadcastError(String failedLoadFilename, String failedExpandPlaylistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (failedLoadFilename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, failedLoadFilename);
    	}
    	if (failedExpandPlaylistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, failedExpandPlaylistId);
    	}
		broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING; 
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving. These readers use the persisted
	 * value, so they report the last status written even after the service has stopped.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus state = readStatus(context); 
		return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING; 
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus state = readStatus(context); 
		return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING; 
	}

	@Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onHandleIntent gets its first
        // intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish; a pending or running load is cancelled by setting
    	// its state directly. A pending or running expansion is cancelled whether or not a save is
    	// under way.
    	if (status == PlaylistStatus.SAVING) {
    		// Don't cancel an in-progress save.
    	} else {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so isLoading reports true
            	// as soon as the worker takes the request.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
            	} else {
            		// This blocks until done, so Intents get queued up.
            		Playlist playlist = performLoad(filename, maxAgeMillis);
            		// Any cancellation turns the outcome into CANCELLED_LOADING and an ERROR
            		// broadcast, even when performLoad returned a playlist.
            		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
            		} else if (playlist == null) {
		                  Intent broadcastIntent = new Intent();
		                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		                  broadcastManager.sendBroadcast(broadcastIntent);
            		} else if (playlist != null) {
	                  Intent broadcastIntent = new Intent();
	                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                  // Stored before the broadcast is sent, so a receiver that calls
	                  // getCurrentPlaylist sees the new playlist.
	                  currentPlaylist = playlist;
	                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                  broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
            	// without one the request fails with ERROR_EXPANDING.
            	Playlist original = currentPlaylist;
            	if (original == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
            	} else {
            		String playlistId = original.id;
	            	// A missing id stays 0, which names no resource, so getStringArray would throw
	            	// Resources.NotFoundException; callers must supply all four ids.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Only an empty filename blocks the save. With a null filename and the flag
	                // set, saveAfter is true, and savePlaylist then rejects the null and reports
	                // ERROR_SAVING.
	                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist playlist = null;
	            	// A cancel that arrived before expansion started skips building the playlist
	            	// altogether.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, original.id);
	        			return;
	            	} else {
	                    Resources resources = getResources();
	                    if (resources != null) {
		                    // The expanded playlist keeps the original's id and title, and the
		                    // next lines copy over its other metadata.
		                    expander = new Playlist.PlaylistExpander(original.id, original.title);
		                    if (expander != null) {
			                	String[] files = resources.getStringArray(filesResId);
			                	String[] titles = resources.getStringArray(titlesResId);
			                	String[] descriptions = resources.getStringArray(descriptionsResId);
			                	String[] trackTypes = resources.getStringArray(trackTypesResId);
			                	expander.description = original.description;
			                	expander.author = original.author;
			                	expander.imageUrl = original.imageUrl;
			                	expander.link = original.link;
			                	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                    }
	                    }
	            	}
	            	// A cancel that lands while the tracks are being added is reported with the id
	            	// captured before expansion.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	            	} else {
	            		if (playlist != null) {
		                  	// AudioService gets the expanded playlist before the broadcast, and
		                  	// currentPlaylist is replaced before receivers are told. An optional
		                  	// save then moves the status on to SAVED or ERROR_SAVING.
		                  	setStatus(PlaylistStatus.EXPANDED);
		                  	AudioService.onPlaylistExpanded(playlist);
	            			if (playlist != null) {
			                  Intent broadcastIntent = new Intent();
			                  broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                  currentPlaylist = playlist;
			                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            			  broadcastManager.sendBroadcast(broadcastIntent);
	            			}
			                if (saveAfter) {
			                	savePlaylist(playlist, filename);
			                }
						} else {
			            	// Reached when getResources() returned null and no playlist was built.
			            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
						}
	            	}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last load or expand stored; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(Radio93752_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Canceling is handled in onStartCommand, not here.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	this.cancelled = true;
		    	if (loader != null) {
		    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	// stopSelf() leads to onDestroy, which cancels anything still pending or running.
		    	stopSelf();
		    }
		}
		// The cancel intent is still handed to the queue, where onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
