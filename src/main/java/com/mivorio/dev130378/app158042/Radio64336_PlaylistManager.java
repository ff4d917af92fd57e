/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist with
 * tracks read from string-array resources, and saves it, reporting each outcome through local
 * broadcasts. onHandleIntent handles queued intents one at a time on the worker thread.
 * onStartCommand runs on the main thread and acts on CANCEL at once: it flags cancellation,
 * cancels the active loader or expander and stops the service. Progress is kept as a
 * PlaylistStatus in a volatile field and mirrored to shared preferences, so the static query
 * methods can read it without a service instance. The latest loaded or expanded playlist lives in
 * a static field that EXPAND and SAVE read, so those actions need an earlier load or a
 * setCurrentPlaylist call.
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

public class Radio64336_PlaylistManager
extends IntentService
{
    /**
     * Name of the preferences file where setStatus stores the status under the key "STATUS" and
     * getStatus reads it back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action strings, so they do not begin with the value
     * returned by getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a LOAD intent carries no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onDestroy and broadcastError read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader and expander are volatile so that a cancel from onStartCommand or onDestroy on the
     * main thread reaches the object the worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand and not cleared anywhere here, so once set it affects each later
     * LOAD and EXPAND handled by this instance.
     */
    private volatile boolean cancelled;

    public Radio64336_PlaylistManager() {
        super("Radio64336_PlaylistManager");
    }


    /**
     * Returns Intent to perform ACTION_LOAD in this service.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(Radio64336_PlaylistManager.ACTION_LOAD, null, context, Radio64336_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME,filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through
        // this intent is never marked STALE.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Loads the playlist from the given file, rejecting it if it is older
     * than the given maximum age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // handle loading playlist
        Playlist loadedPlaylist = null;
        // Stored in the field instead of a local so that a CANCEL arriving during load can mark
        // this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        if (loader != null) {
            try {
                // Read before loading, so the time the load itself takes does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load that did not fail leaves errorStatus UNKNOWN, so the status
                // stays LOADING here and onHandleIntent then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // check max age
                    boolean tooOld = false;
                    long age = now - loader.timestamp;
                    // A timestamp in the future also counts as too old. Example: with maxAge
                    // 86400000 and timestamp 25 hours before now, the age is 90000000, so the
                    // playlist is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        tooOld = true;
                    }
                    if (tooOld) {
                        // A stale playlist is not fetched from the loader, so the method returns
                        // null and the caller sends PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before onHandleIntent
                        // publishes it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND, while every other IOException gives
                // ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
        }
        return loadedPlaylist;
    }

    // Reads the last stored status from the shared preferences.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Without a stored entry the result is UNKNOWN; a stored name that matches no enum
        // constant makes valueOf throw IllegalArgumentException.
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and broadcast constant, so receivers can filter on this
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158042.Radio64336.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saveError = true;
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a loader so its save routine writes it; keeping it in the
            // field lets onDestroy see the active loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    // only the filename is sent with the broadcast
                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    saveError = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (saveError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // When the filename is null, broadcastError leaves out the filename extra.
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes to both the field and shared preferences; the static is* helpers
     * read only the preferences copy.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a getStatus from another component right after
                // this call sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers must call setStatus before this method for
        // the broadcast to carry the right status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last stored state even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running and only the expander is cancelled, so that a
        // save in progress is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle intents for loading, expanding and saving a playlist.
     *
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so the status shows LOADING even
                // when the request turns out invalid.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0; the default applies only to LOAD
                // intents built elsewhere.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename==null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation takes priority over the load result: a cancel via
                    // onStartCommand, a cancelled loader or a cancelled expander all give
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published in the static field before the broadcast,
                            // so receivers that call getCurrentPlaylist get this one.
                            currentPlaylist = playlist;
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: for example STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on a snapshot of the static playlist, taken from the last load,
                // expand or setCurrentPlaylist.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Each extra holds a string-array resource id and defaults to 0 when absent.
                    final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which is not equal to "", so the save can
                    // still run; savePlaylist then reports ERROR_SAVING for the null filename.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point stops expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the old playlist's id and title and copies
                            // its metadata, so the new playlist keeps those fields while gaining
                            // the added tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filenames = resources.getStringArray(files);
                                final String[] titlesa = resources.getStringArray(titles);
                                final String[] descsa = resources.getStringArray(descs);
                                final String[] trackTypesa = resources.getStringArray(trackTypes);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                newPlaylist = expander.addTracks(filenames, titlesa, descsa, trackTypesa).build();
                            }
                        }
                    }
                    // A cancel during addTracks or build is checked first, so a partly built
                    // result is neither published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // the service is handed the expanded playlist
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static current playlist before
                            // the broadcast, so a later SAVE or EXPAND acts on it.
                            currentPlaylist = newPlaylist;
                            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving after the expand changes the status from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING, and sends a second broadcast.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING when its inputs are valid; setting it here as well
                // means invalid inputs still pass through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread instead of waiting in the worker queue, so the
            // cancel reaches a load or expand that is already running.
            if (ACTION_CANCEL.equals(action)) {
                // stop any running load or expansion and the service itself
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels a pending or running loader or
                // expander again.
                stopSelf();
            }
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it has no effect.
        return super.onStartCommand(intent, flags, startId);
    }
}
