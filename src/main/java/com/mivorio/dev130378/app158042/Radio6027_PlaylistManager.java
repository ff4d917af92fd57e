/*
 * Handles load, expand and save requests for playlists on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). A load reads a file through Playlist.PlaylistLoader and passes the result to
 * AudioService. An expand builds a new playlist from four string-array resources around the static
 * currentPlaylist. A save writes a playlist through a loader that wraps it. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so the static is...Or...Expanding
 * helpers can poll it from other components. A CANCEL intent is caught in onStartCommand on the
 * main thread, so it can flag the loader or expander while another intent is still being handled.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves playlists in the background. */
public class Radio6027_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance. The LOAD and EXPAND branches replace it on
     * success, and EXPAND reads it as its input, so an expand needs an earlier load or a
     * setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;
    /**
     * Latest status of this instance; setStatus keeps it equal to the stored preference, and
     * broadcastError and the NOT_LOADED broadcast send its name. It is volatile because onDestroy
     * reads it on the main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and by each save. onStartCommand and onDestroy set its state to
     * CANCELLED from the main thread, and loadPlaylist checks isCancelled after load returns.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the EXPAND branch; cancel() on it is called from the main thread, and the LOAD
     * branch also treats a cancelled expander as a cancelled load.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets it and no code here clears it, so once true it holds for every
     * later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every broadcast goes through it, so broadcasts reach only receivers
     * registered in this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The name passed to super names the worker thread that IntentService creates.
     */
    public Radio6027_PlaylistManager() {super("Radio6027_PlaylistManager");}
    /**
     * An ageMillis of 0 or less turns off the staleness check. Returns null when the file is
     * stale, missing, unreadable, or the loader was cancelled or failed. After a cancel the status
     * is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long ageMillis)
    {
        Playlist playlist = null;
        // Stored in the field before loading so that a CANCEL arriving on the main thread can mark
        // this very loader.
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // now is taken before load runs, so the time spent reading the file does not add
                // to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                //Checking cancelled status
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With ageMillis 86400000 (the LOAD default, one day) and a timestamp 90000000
                    // ms before now, age is 90000000, which exceeds the limit, so the result is
                    // STALE. A timestamp after now gives a negative age and is STALE too.
                    long age = now - loader.timestamp;
                    //Too old (or dated in the future) counts as stale
                    if (ageMillis > 0L && (age < 0L || age > ageMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        // Returns before getPlaylist, so a stale file never reaches
                        // AudioService.
                        return null;
                    }
                    // Only a fresh, successful load is built into a Playlist and passed to
                    // AudioService; onHandleIntent publishes it as currentPlaylist afterwards, and
                    // only if no cancel arrived.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    /**
     * Writes playlist to filename and broadcasts SAVED with the filename. A null playlist, a null
     * or empty filename, or an IOException instead sets ERROR_SAVING and broadcasts an error. The
     * loader field is replaced with one that wraps the playlist, which is why onDestroy leaves the
     * loader alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                //Success?  Broadcast status
                Intent b = new Intent();
                b.setAction(getActionPrefix() +
                        INTENT_ACTION_BROADCAST_PLAYLIST_SAVED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                b.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(b);
                // Returning here skips the shared error tail below, which every other path
                // reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Reads the status from preferences rather than from a service field, so callers need neither
     * a running instance nor a reference to one; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Keeps the field and the stored preference in step. commit writes synchronously on the
     * calling thread, so a readStatus right after it sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }
    /**
     * Receivers of this single error action tell CANCELLED_LOADING, ERROR_SAVING and the other
     * outcomes apart by the status name in EXTRA_STATUS. filename and playlistId are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(getActionPrefix() +
                INTENT_ACTION_BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) b.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(b);
    }
    /**
     * Returns the shared static reference, the same object the EXPAND branch reads as its input.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * These helpers read the stored status, so they see the last setStatus from any service
     * instance, including one that has since stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    /**
     * Every action string is this prefix plus a short suffix; LOAD, for example, is this prefix
     * followed by "action.LOAD".
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app158042.Radio6027.PlaylistManager.";
    }
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() +
                INTENT_ACTION_LOAD,
                null, context, Radio6027_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
        // this intent is never reported STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts are sent only from onHandleIntent, which runs after
        // onCreate.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        //Signal a running task
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            // Setting the state directly marks the loader cancelled. This branch is skipped while
            // SAVING, so a save in progress is not marked.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //This allows us to cancel the playlist loading/expanding asynchronously
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, which lets a
            // CANCEL reach a loader or expander while onHandleIntent is busy. The intent is still
            // passed to super and later reaches the empty CANCEL branch of onHandleIntent.
            if ((getActionPrefix() + INTENT_ACTION_CANCEL)
                    .equals(action)) {
                cancelled = true;
                //Passing a cancelled flag to the loader/expander
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf asks the system to stop the service, after which onDestroy runs.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() +
                    INTENT_ACTION_LOAD).equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding returns true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 86400000 ms, one day; createLoadIntent sends 0
                // instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and an error
                // broadcast, never a NOT_LOADED one.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A cancel from any of three sources (the flag, the loader state, or an expander
                // still held from an earlier expand) turns the outcome into CANCELLED_LOADING,
                // whatever loadPlaylist returned.
                if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        //Success?  Broadcast status
                        Intent b = new Intent();
                        b.setAction(getActionPrefix() +
                                INTENT_ACTION_BROADCAST_PLAYLIST_LOADED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        //Make this immediately accessible
                        currentPlaylist = playlist;
                        b.putExtra(EXTRA_FILENAME, filename);
                        if (playlist != null) b.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(b);
                    }
                    else {
                        //Failed - broadcast error
                        Intent b = new Intent();
                        b.setAction(getActionPrefix() +
                                INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        b.putExtra(EXTRA_STATUS, status.name());
                        b.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(b);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    //Cancelled - broadcast "Cancelled Loading"
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() +
                    INTENT_ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is read once into a final local, so a setCurrentPlaylist from
                // another thread during the expand does not change its input.
                final Playlist thePlaylist = currentPlaylist;
                String theId = null;
                Playlist newPlaylist = null;
                if (thePlaylist != null) {
                    theId = thePlaylist.id;
                    //Get the playlist components from intent
                    int f =
                            intent
                                    .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when its extra is missing; the four ids name
                    // string arrays that are passed together to addTracks.
                    int t =
                            intent
                                    .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int d =
                            intent
                                    .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tt =
                            intent
                                    .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent
                                    .getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // The save flag is read only when filename is not "". A null filename also
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent
                                .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point stops the expand without reading any
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                thePlaylist.id);
                        return;
                    } else if (thePlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            expander =
                                    new Playlist.PlaylistExpander(
                                            thePlaylist.id,
                                            thePlaylist.title);
                            if (expander != null) {
                                String[] files = r.getStringArray(f);
                                String[] titles = r.getStringArray(t);
                                String[] descriptions =
                                        r.getStringArray(d);
                                String[] trackTypes =
                                        r.getStringArray(tt);
                                // The source playlist's metadata is copied onto the expander so
                                // that build has it alongside the new tracks.
                                expander.description = thePlaylist.description;
                                expander.imageUrl = thePlaylist.imageUrl;
                                expander.author = thePlaylist.author;
                                expander.link = thePlaylist.link;
                                //Create a playlist from the resource arrays
                                newPlaylist =
                                        expander.addTracks(files, titles,
                                                descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }
                    // This is checked after build, so a cancel during addTracks or build discards
                    // newPlaylist and reports CANCELLED_EXPANDING instead of EXPANDED.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, theId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        //Success?  Broadcast status
                        Intent b = new Intent();
                        b.setAction(getActionPrefix() +
                                INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        if (newPlaylist != null) b.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(b);
                        // The save runs only after the EXPANDED broadcast, and it moves the status
                        // on to SAVING and then to SAVED or ERROR_SAVING.
                        if (save) savePlaylist(newPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, theId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() +
                    INTENT_ACTION_SAVE).equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if ((getActionPrefix() +
                    INTENT_ACTION_CANCEL).equals(action)) {
            }
        }
    }
    /**
     * Name of the private preferences file that holds the single STATUS entry shared by setStatus
     * and readStatus.
     */
    private static final String PREFERENCES_NAME =
            "com.mivorio.dev130378.app158042.Radio6027.PlaylistManager";
    private static final String INTENT_ACTION_LOAD =
            "action.LOAD";
    private static final String INTENT_ACTION_EXPAND =
            "action.EXPAND";
    private static final String INTENT_ACTION_SAVE =
            "action.SAVE";
    private static final String INTENT_ACTION_CANCEL =
            "action.CANCEL";
    /**
     * Extra keys carry the full package in their names, while the action constants are only
     * suffixes joined to getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast actions are suffixes too, so receivers must match getActionPrefix() plus one of
     * these.
     */
    private static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED =
            "broadcast.PLAYLIST_LOADED";
    private static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED =
            "broadcast.PLAYLIST_SAVED";
    private static final String INTENT_ACTION_BROADCAST_ERROR =
            "broadcast.ERROR";
}
