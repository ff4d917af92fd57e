/*
 * An IntentService that loads, expands and saves playlists, handling each request on its worker
 * thread, while a cancel request is acted on at once in onStartCommand. Load, expand and save
 * requests set a status that setStatus keeps in a field and also commits to shared preferences, so
 * the static readStatus and the is… helpers can read progress through any context. The static
 * currentPlaylist links the steps: a successful load or expansion replaces it, and expand and save
 * work on it, so one of those, or setCurrentPlaylist, must come first. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name.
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
 * Loads, expands and saves playlists in the background.  The current
 * status is persisted in shared preferences, and results and errors are
 * sent as local broadcasts.
 */
public class Radio31993_PlaylistManager extends IntentService {
  
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------
  
    public static String PREF_BASE()
    	{return "com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.";}
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a load intent carries no
     * max-age extra, and buildLoadIntent always puts one.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 /*hours*/ * 60 /*minutes*/ *
        60 /*seconds*/ * 1000 /*milliseconds*/;

    // ---------------------------------------------------------------------
    // Private static data
    // ---------------------------------------------------------------------
    
    // Most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    // ---------------------------------------------------------------------
    // Private data
    // ---------------------------------------------------------------------
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
    // Used for broadcasts
    private LocalBroadcastManager broadcastManager;

    // Loaders must be visible to be cancelled
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set while an expansion runs so onStartCommand and onDestroy, on the main thread, can cancel
     * it; volatile makes the new reference visible across threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the main thread by a cancel request and read on the worker thread between steps
     * of a load or expansion.
     */
    private volatile boolean cancelled;

    // ---------------------------------------------------------------------
    // Constructors and initialization
    // ---------------------------------------------------------------------
    
    public Radio31993_PlaylistManager () {
        // IntentService uses this name for its worker thread.
        super("Radio31993_PlaylistManager");
    }
       
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any request is handled, because every broadcast path uses it from
        // the worker thread.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    // ---------------------------------------------------------------------
    // Intent builders
    // ---------------------------------------------------------------------
    
    /**
     * Builds an intent that loads a previously saved playlist, whatever
     * its age.
     * @param context context used to address this service
     * @param filename name of the previously-saved playlist file
     */
    static Intent buildLoadIntent(Context context, String filename) {
        // The action string must match the one onHandleIntent compares against; the explicit class
        // makes the intent reach this service only.
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.action.LOAD", null,
            		context, Radio31993_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // ---------------------------------------------------------------------
    // Static methods
    // ---------------------------------------------------------------------

    /**
     * Reads the last persisted status from shared preferences.
     * @return single status value reflecting a task's state
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
        // Returned when no status has been committed yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences ("com.mivorio.dev130378.app158042.Radio31993.PlaylistManager",
                Context.MODE_PRIVATE);
        // The stored string comes from setStatus via name(), so valueOf can map it back to the
        // same constant.
        if (prefs != null  &&  prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
            		prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Replaces the playlist kept in memory.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        
        // Expand and save requests read this field, so setting it here lets them run without a
        // prior load.
        currentPlaylist = playlist;
    }
    
    /**
     * @return reference to the last playlist, if any, still in memory
     */
    static Playlist getCurrentPlaylist() {
        
        return currentPlaylist;
    }
    
    /**
     * Indicates whether we are currently expanding a playlist.
     */
    static boolean isExpanding (ContextWrapper context) {

        // Reads the committed value rather than a service field, so it works from a caller that
        // has no reference to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Indicates whether we are currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // For example LOADING or EXPANDING gives true, while FRESH, STALE or any error status
        // gives false.
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Indicates whether we are currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        // SAVING also covers the save that follows an expansion when SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    // ---------------------------------------------------------------------
    // Overrides
    // ---------------------------------------------------------------------
    
    /**
     * Cancels any loading or expanding still in progress.
     */
    @Override
    public void onDestroy() {
        
        // If there is a loader, and the status is not "saving", cancel
        if (status != PlaylistStatus.SAVING  &&
            loader != null  &&
            (loader.isPending()  ||  loader.isRunning())) {
            // A loader running under SAVING status is the one writing a file, so it is left to
            // finish rather than being marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null  &&
            (expander.isPending()  ||  expander.isRunning())) {
            // The expander is cancelled whatever the status, since an expansion in progress has no
            // file to protect.
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent has no action to dispatch, so it is ignored.
        if (intent == null) return;

        String action = intent.getAction();
        if ("com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.action.LOAD".equals(action)) {
            // Set before the extras are read so readStatus reports LOADING for the whole time the
            // file is being read.
            setStatus(PlaylistStatus.LOADING);
            
            String filename =
                intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
            // Falls back to one day when the extra is missing; buildLoadIntent sends 0, which
            // accepts any age.
            long maxAgeMillis =
                intent.getLongExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DEFAULT_MAX_AGE_MILLISECS);
            
            // A missing or empty filename goes straight to ERROR_LOADING without touching a
            // loader.
            if (filename != null  &&  !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation can come from three places: the flag set in onStartCommand, the
                // loader's own state, or an expander left from an earlier request.
                if (!cancelled &&
                    (loader == null  ||  !loader.isCancelled()) &&
                    (expander == null  ||  !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Successful load, broadcast
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                        		"com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(
                        		Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                            		"com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra(
                                "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Load failed, broadcast
                        Intent broadcastIntent = new Intent();
                        // A null result with no cancellation is a failure that loadPlaylist has
                        // already given a status.
                        broadcastIntent.setAction(
                            "com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(
                        	Intent.CATEGORY_DEFAULT);
                        
                        // This is the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING. A loader failure without an exception also gives ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", 
                        		status.name());
                        // The filename lets a receiver tell which load failed.
                        broadcastIntent.putExtra(
                        		"com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The cancellation is reported as an error event, carrying the filename but no
                    // playlist id.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // The filename sent here is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            
        } else if ("com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.action.EXPAND".equals(action)) {
            // Set first so isExpanding and the combined checks report true for the whole
            // expansion.
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so a setCurrentPlaylist call during the expansion does not
            // change which playlist is expanded.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                // Kept for the error broadcasts after the expansion, including the cancelled case.
                String playlistId = playlist.id;
                
                // Resource ids of the arrays to expand the playlist with
                int filesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                            "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename =
                        intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                
                // Saving follows only when the flag is set and the filename is not the empty
                // string.
                boolean saveAfterExpanding =
                    !"".equals(filename) && intent.getBooleanExtra(
                        "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                Playlist expanded;
                // Was this expansion canceled?
                if (cancelled) {
                    // A cancel that arrived before the expansion started ends the request here,
                    // skipping the status logic below.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else if (playlist != null) {
                    
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field, not a local, so a cancel request can reach it while
                        // addTracks runs.
                        expander = 
                            new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = 
                                resources.getStringArray(filesResId);
                            String[] titles = 
                                resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(
                                descriptionsResId);
                            String[] trackTypes = 
                                resources.getStringArray(trackTypesResId);
                                
                            // The expanded playlist takes its metadata from the current one; only
                            // the tracks come from the resource arrays.
                            expander.description = playlist.description;
                            expander.link = playlist.link;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            // The four arrays are passed in the order of their extras; build
                            // produces the playlist that replaces the current one.
                            expanded = expander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else { 
                    expanded = null;
                }
                
                // Broadcast success only if not cancelled
                if (expander != null  &&  expander.isCancelled()) {
                    // The result of a cancelled expansion is discarded, even if build returned a
                    // playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    // EXPANDED is committed before AudioService and the receivers are told, so a
                    // status query made from them sees it.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        // Successful expansion, broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                            "com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced so a later SAVE request writes the expanded playlist.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(
                            "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread after the broadcast, so the final
                    // status becomes SAVED or ERROR_SAVING instead of EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // Reached when no resources were available or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // Nothing has been loaded yet, so there is no id to send with the error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            
        } else if ("com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.action.SAVE".equals(action)) {
            // The save acts on whatever playlist is current; savePlaylist reports an error if it
            // is null or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, 
            		intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME"));
           
        } else if ("com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker
     * thread, so a cancel takes effect while an earlier request is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Cancel any loading or expanding and stop the service
        if (intent != null  &&
            "com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Seen by the load and expand code at their next check of the flag.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent is still passed to super and queued; onHandleIntent has no work
            // for the CANCEL action.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    // ---------------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------------
    
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        // Stays null on every path except an accepted fresh load.
        Playlist result = null;
        
        // Use a loader which provides an abort capability.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time, taken before the load; the playlist's age is this minus the
                // timestamp the loader reads.
                long lastModifiedMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves the status at LOADING and returns null, leaving the
                // caller's check to report CANCELLED_LOADING.
                if (!loader.isCancelled()  &&  !loader.isFailed()) {
                    // Example: a timestamp two hours old gives 7,200,000 ms, accepted under the
                    // one-day default; one 25 hours old gives 90,000,000 ms and is STALE.
                    long ageInMilliseconds = lastModifiedMillis - loader.timestamp;
                    
                    // A max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0  ||
                        (ageInMilliseconds >= 0  &&
                         ageInMilliseconds <= maxAgeMillis)) {
                        // A timestamp later than the captured time gives a negative age, which is
                        // accepted only when the max age is 0 or less.
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the fresh playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale file is read but not returned, so the caller broadcasts
                        // PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file gets its own NOT_FOUND status.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                result = null;
                e.printStackTrace();
                // Any other read error gives the same status as a loader failure.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Used by the SAVE request and after an expansion; on success it broadcasts PLAYLIST_SAVED,
     * otherwise an error with the filename.
     */
    private void savePlaylist (Playlist playlist, String filename) {
            
        if (playlist != null  &&
            filename != null  &&
            !"".equals(filename)) {
            // Set before the loader is replaced so onDestroy sees SAVING and leaves this loader
            // alone.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to write it, replacing any loader left from an earlier
            // load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is committed before the broadcast so receivers reading the status see the
                // outcome.
                setStatus(PlaylistStatus.SAVED);
                
                // Successful saving, broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                    "com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(
                    "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from falling through to the error status
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Invalid arguments or the save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached for a null playlist, a missing or empty filename, or an IOException from the
        // save.
        broadcastError(filename, null);
    }

    // ---------------------------------------------------------------------
    // Private methods - status and broadcasts
    // ---------------------------------------------------------------------
    private void setStatus(PlaylistStatus newValue) {
        
        // The field gives broadcastError and onDestroy the status without a preferences read.
        status = newValue;
        
        // Try to persist the status's value.
        SharedPreferences prefs =
        		getSharedPreferences("com.mivorio.dev130378.app158042.Radio31993.PlaylistManager",
        		    Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the constant's name so readStatus can rebuild it with valueOf.
                editor.putString("STATUS", newValue.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Sends an error event carrying the current status.
     * @param filename optional name of the playlist file
     * @param playlistId optional id of the playlist
     */
    private void broadcastError (String filename, String playlistId) {
        
        // Callers set the error status first, since the event carries the current status.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app158042.Radio31993.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which failure or cancellation happened.
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());
        // Extras that are null are left out, so a receiver must allow either one to be absent.
        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
