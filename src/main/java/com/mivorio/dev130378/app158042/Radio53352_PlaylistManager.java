/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a fuller playlist from four string-array resources, SAVE writes the current
 * playlist to a file, and CANCEL stops work in progress. Each step records its progress as a
 * PlaylistStatus, both in the status field and in private SharedPreferences, so the static isX
 * helpers can read it from any context. Results go out as local broadcasts carrying the filename
 * and/or playlist id. The static currentPlaylist links the actions: a successful LOAD or
 * setCurrentPlaylist sets it, EXPAND reads and replaces it, and SAVE writes it.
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

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev130378.app158042.PlaylistStatus.*;

/**
 * An {@link IntentService} that asynchronously loads and expands playlists.
 */
public class Radio53352_PlaylistManager extends IntentService {

    /**
     * Set in onCreate. Every result and error broadcast goes through it, so receivers must
     * register with the same LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields and status are volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Holds the status last written by setStatus. Broadcasts copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app158042.Radio53352.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158042.PlaylistManager.";
    /**
     * Names the preferences file whose "STATUS" key stores the persisted status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app158042.Radio53352.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    public Radio53352_PlaylistManager() {
        super("Radio53352_PlaylistManager");
    }

    /**
     * Creates intent to use for loading a playlist.
     * @param context The context.
     * @param filename The playlist filename.
     * @return An intent that can be started using Context.startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio53352_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the age check, so a playlist loaded through this intent is never
        // marked STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads Playlist object from a filename.  Does not populate statics.
     * @param filename The playlist filename.
     * @param maxAgeMilliSecs The maximum age in milliseconds.   Files older than this will be marked as STALE.
     * @return Playlist object that was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        PlaylistStatus status;
        Playlist playlist = null;
        // A new loader replaces any earlier one, so onStartCommand and onDestroy flag the load
        // that is actually running.
        loader = new PlaylistLoader();
        if (null == loader) return null;
        try {
            // The clock is read before loading, so the time spent loading does not count toward
            // the playlist's age.
            long modifiedSinceDateMilliSecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns here without changing the status, so it stays as the caller
            // set it. A failed load is marked ERROR_LOADING.
            if (loader.isCancelled()) return null;
            if (loader.isFailed()) { setStatus(ERROR_LOADING); return null; }
            long agePlaylistMilliSecs = modifiedSinceDateMilliSecs - loader.timestamp;
            // With the one-day default of 86,400,000 ms, a file stamped two hours ago gives an age
            // of 7,200,000 and passes. A timestamp in the future gives a negative age and is
            // marked STALE too.
            if (maxAgeMilliSecs > 0 && (agePlaylistMilliSecs <0L || agePlaylistMilliSecs > maxAgeMilliSecs)) {
                setStatus(STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(FRESH);
            // The loaded playlist is handed to AudioService.onPlaylistLoaded before returning. The
            // caller then stores it in currentPlaylist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            status = NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    /**
     * Gets the status of the PlaylistManager.
     * @param context The context.
     * @return The status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        // Reads the status last committed by setStatus in any instance of this service. If nothing
        // has been stored yet, it returns UNKNOWN.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
        {
            String statusString = sharedPreferences.getString("STATUS", UNKNOWN.name());
            // Enum valueOf throws IllegalArgumentException if the stored text is not a
            // PlaylistStatus name.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Gets the common prefix to be used for Intent Actions and Extras related to the PlaylistManager.
     * @return the common prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers set the playlist that a later EXPAND or SAVE will use, without going through
     * LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Work still running at destruction is flagged as cancelled. The exception is while status
        // is SAVING, when the loader is left alone.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every status change goes to both the field and the preferences. commit writes synchronously,
     * so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus val) {
        status = val;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (null != edit) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
        // error broadcast carrying the filename as given.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);
        // Saving reuses the loader field, so a CANCEL or onDestroy during the save touches this
        // loader.
        loader = new PlaylistLoader(playlist);
        if (null == loader) return;
        try {
            loader.save(this, filename);
            setStatus(SAVED);
            // Broadcast it
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, so LOAD, EXPAND and
        // SAVE never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day.
                // createLoadIntent always sends 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist playlist = null;
                if (null == filename || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after loading and overrides any status loadPlaylist set.
                // A cancelled load therefore ends as CANCELLED_LOADING with an error broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The NOT_LOADED broadcast carries whatever status loadPlaylist left: STALE,
                // NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    // Broadcast it
                    Intent failIntent = new Intent();
                    failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    failIntent.putExtra(EXTRA_STATUS, status.name());
                    failIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(failIntent);
                } else {
                    // Broadcast it
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a failed load keeps the previous
                    // playlist for later EXPAND or SAVE.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // EXPAND works on whatever currentPlaylist holds. If it is null, the action ends
                // with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist list = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (list != null) {
                    playlistId = list.id;
                    // Each of the four ids must name a string-array resource. A missing extra
                    // leaves 0, and Resources.getStringArray throws NotFoundException for an id
                    // that has no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag is false for an empty filename but can be true for an absent one.
                    // In that case savePlaylist receives null and reports ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    } else if (list != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(list.id, list.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] shorts = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes the source playlist's id, title, description,
                                // image URL, author and link. Only the tracks come from the
                                // resource arrays.
                                expander.description = list.description;
                                expander.imageUrl = list.imageUrl;
                                expander.author = list.author;
                                expander.link = list.link;
                                expandedPlaylist = expander.addTracks(files, titles, shorts, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while addTracks runs is caught here and takes
                    // precedence over a playlist that was already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // Receives the expanded list.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast it
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the expanded list.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and written again inside savePlaylist, unless that
                // method's input checks fail first.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status field at call time, so callers set the failure status before
     * calling this. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /** {@inheritDoc} */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // rather than waiting behind the work it should stop.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Do the cancel
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * It is static, so it is shared across service instances and with every caller of the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
