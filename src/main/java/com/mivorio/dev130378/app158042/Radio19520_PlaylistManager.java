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
public class Radio19520_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOAD = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_LOAD_FAILED = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPAND = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVE = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Shared by every instance of the service. It is replaced only by broadcastLoad,
     * broadcastExpand and setCurrentPlaylist, and it is what ACTION_SAVE writes.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread. It is also sent as EXTRA_STATUS in failure broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Once set, it stays
     * true for the life of this instance.
     */
    private volatile boolean cancelRequested;

    public Radio19520_PlaylistManager() {
        super("Radio19520_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone because savePlaylist keeps its PlaylistLoader in playlistLoader,
        // and marking it cancelled here would hit the save rather than a load.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Load a playlist from local files.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio19520_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check, because loadPlaylist only compares ages when the
        // limit is positive.
        long maxAge = 0; // The age of the loaded playlist is not checked.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        return intent;
    }

    /**
     * Starting point for a service, based on an intent passed to the service.  Handles intents to
     * load, expand or save a playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Without the extra, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation wins over the result, so a playlist that finished loading just
                    // before a cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoad(playlist, filename);
                    } else {
                        // Broadcast loading error (not cancelled).
                        broadcastLoadFailed(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand an existing playlist, based on resource arrays that contain references to
                // files, titles, descriptions, and track types.
                setStatus(PlaylistStatus.EXPANDING);
                // Read the shared field once so that a concurrent setCurrentPlaylist cannot swap
                // the playlist partway through expansion.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist != null) {
                    String playlistId = existingPlaylist.id;
                    Playlist expandedPlaylist = null;
                    Resources resources;
                    // All four array IDs should be supplied. A missing one defaults to 0, which is
                    // not a valid resource ID for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean saveExpandedPlaylist = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else if ((resources = getResources()) != null && (playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title)) != null) {
                        // Attempt to expand the resource lists.
                        String[] audioResIds = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Only the tracks come from the resource arrays. The metadata is carried
                        // over from the existing playlist.
                        playlistExpander.description = existingPlaylist.description;
                        playlistExpander.imageUrl = existingPlaylist.imageUrl;
                        playlistExpander.author = existingPlaylist.author;
                        playlistExpander.link = existingPlaylist.link;
                        expandedPlaylist = playlistExpander.addTracks(audioResIds, titles, descriptions, trackTypes).build();
                    }
                    // This is checked before the result, so an expansion cancelled after build()
                    // still reports CANCELLED_EXPANDING and is not broadcast.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        broadcastExpand(existingPlaylist, expandedPlaylist, filename, saveExpandedPlaylist);
                    } else {
                        // Broadcast expanding error (not cancelled).
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Save always writes the shared current playlist. The intent supplies only the
                // file name.
                final Playlist playlist = Radio19520_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    /**
     * The onStartCommand is used to set cancelRequested.  Cancel requests are intercepted by
     * onStartCommand so that they may be processed immediately, instead of waiting until the
     * currently executing command has finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, so it takes effect while onHandleIntent
            // is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // This stops the service once its queue is handled, and onDestroy then cancels any
                // remaining loader or expander work.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still queued for onHandleIntent, which ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action handler for loading.
     *
     * @param filename	Name of the file to load.
     * @param maxAgeMillis	Maximum number of milliseconds before a playlist should be considered
     * 						stale (or age not checked if not positive).
     *
     * @return				The loaded playlist; null if it was not loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field rather than a local so that a cancel arriving on the main thread can
        // mark it CANCELLED during load().
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus newStatus = null;
            try {
                // The time is taken before loading, so the time spent loading is not counted as
                // part of the playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                final boolean isStale;
                // If the load was cancelled, no status is set here; if it failed, ERROR_LOADING is
                // set. In both cases null is returned.
                if (playlistLoader.isFailed() && !playlistLoader.isCancelled()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                } else if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    final long ageMillis = currentTime - playlistLoader.timestamp;
                    // A playlist is stale when its age is negative (timestamp in the future) or
                    // over the limit. For example, with a limit of 86,400,000 ms, a timestamp 25
                    // hours old gives an age of 90,000,000 ms, which is stale.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        isStale = true;
                    } else {
                        isStale = false;
                    }
                    // A stale playlist is never converted, so the caller gets null and broadcasts
                    // a load failure with STALE.
                    if (isStale) {
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // FRESH is recorded and AudioService is notified before onHandleIntent
                        // sends the load broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The status is written only when a failure reason was found, so FRESH is not
            // overwritten.
            if (newStatus != null) {
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Action handler for saving.
     * @param playlist	Playlist to fully save to filename.
     * @param filename	Name of the file to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Reports ERROR_SAVING without touching playlistLoader.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Broadcast saving error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the playlistLoader field, which is why onDestroy checks for SAVING
            // before cancelling it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Successfully saved playlist to filename.
                    broadcastSave(filename);
                } catch (IOException ex) {
                    // Broadcast saving error.
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * @return	The last known operational status of playlist retrieval or storage.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            // Constant names are stored as strings, so renaming a PlaylistStatus constant makes
            // valueOf throw on a previously saved value.
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the last known operational status of playlist retrieval or storage.
     *
     * @param newStatus	New operational status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                // commit() writes synchronously, so getStatus called from another component sees
                // the new status straight away.
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, because an expansion may end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        // This matches the start of the action and broadcast strings, but not the EXTRA_ keys,
        // which lack the "Radio19520." segment.
        return "com.mivorio.dev130378.app158042.Radio19520.PlaylistManager.";
    }

    /**
     * Broadcasts that a playlist has been successfully loaded from filename.
     *
     * @param playlist	Playlist that was loaded.
     * @param filename	Name of the file that was successfully loaded.
     */
    private void broadcastLoad(final Playlist playlist, final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_LOAD);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers can read the new playlist through getCurrentPlaylist.
        currentPlaylist = playlist;
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        // Broadcasts this intent to notify listeners that a playlist has been loaded.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastLoadFailed(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_LOAD_FAILED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure reasons apart by this status name.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts this intent to notify listeners that a playlist could not be loaded.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastSave(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_SAVE);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // Broadcasts this intent to notify listeners that a playlist has been successfully saved to filename.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastExpand(final Playlist existingPlaylist, final Playlist playlist, final String filename, final boolean saveExpandedPlaylist) {
        // AudioService is given the expanded playlist, before currentPlaylist is replaced below.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_EXPAND);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Broadcasts this intent to notify listeners that a playlist has been expanded.
            localBroadcastManager.sendBroadcast(localIntent);
        }
        if (saveExpandedPlaylist) {
            // Save the expanded playlist. If it is successfully saved, a SAVE broadcast will be sent.
            savePlaylist(playlist, filename);
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS is always present, while the file name and playlist ID are added only when
        // known.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Broadcasts this intent to notify listeners that a filename save, load, or expansion error occurred.
        localBroadcastManager.sendBroadcast(localIntent);
    }
}
