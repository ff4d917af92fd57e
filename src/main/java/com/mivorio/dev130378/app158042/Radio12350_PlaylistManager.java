/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent chooses the work
 * by action. LOAD runs loadPlaylist and, on success, publishes the result as the static current
 * playlist. EXPAND builds a new playlist from the current one plus four string-array resources,
 * and may then save it. SAVE writes the current playlist. Each step goes through setStatus, which
 * persists the status so the static isLoading, isSaving and isExpanding helpers can read it from
 * other components, while CANCEL is acted on in onStartCommand before it is queued.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev130378.app158042.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app158042.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Radio12350_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance. Successful LOAD and EXPAND replace it, EXPAND and
     * SAVE read it, and setCurrentPlaylist can replace it from outside.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because the worker thread writes them in onHandleIntent, while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL in onStartCommand sets this, and nothing in this class clears it, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;


    /**
     * The name given to super labels the worker thread. The status starts as UNKNOWN in memory but
     * is not persisted until the first setStatus.
     */
    public Radio12350_PlaylistManager() {
        super("Radio12350_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.LOAD", null, context, Radio12350_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
        // extra defaults to one day in onHandleIntent.
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Returns null when loading is cancelled or fails, when the file is stale, or when an
     * exception is caught. Only the stale, failed and exception cases set a status here. After a
     * cancel the caller's LOADING status stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist oldPlaylist = null;

        // The new loader is kept in a field so that onStartCommand and onDestroy can mark it
        // CANCELLED while load is still running.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is captured before loading, so the age is measured from the start of
                // the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                long ageDiff = now - loader.timestamp;

                // With a one-day max age of 86,400,000 ms and an age of 90,000,000 ms, the
                // playlist is STALE. A negative age, meaning the timestamp is in the future, is
                // also STALE.
                if (maxAgeMilliSecs > 0L && (ageDiff < 0L || ageDiff > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // If getPlaylist yields null, the status still becomes FRESH and null is returned,
                // so the caller sends PLAYLIST_NOT_LOADED carrying FRESH.
                Playlist tempPlaylist = loader.getPlaylist(this);
                if (tempPlaylist != null) {
                    oldPlaylist = tempPlaylist;
                }
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the result, possibly null, before onHandleIntent replaces
                // currentPlaylist.
                AudioService.onPlaylistLoaded(oldPlaylist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return oldPlaylist;

    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored name that does not match a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getKeyPrefix() {
        // This matches the shared-preferences file name used by setStatus and readStatus, with a
        // trailing dot added.
        return "com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. Success gives SAVED and a PLAYLIST_SAVED broadcast, and an IOException falls
     * through to the error path.
     */
    private void savePlaylist (Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for saving. While the status is SAVING, onDestroy leaves
            // this loader uncancelled.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * The in-memory field also feeds broadcastError and the NOT_LOADED broadcast, so it must be
     * set before either is sent.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // persist the status so other components can query it
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus from another component sees the new
                // value once this returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers call setStatus first. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, which is ready before any onHandleIntent call because
        // onCreate runs first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked CANCELLED directly, except while saving. The expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                // A missing extra means one day, but buildLoadIntent passes 0, which disables the
                // age check.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander field keeps the one from the last EXPAND, so a cancelled
                    // expander also makes a later LOAD report CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                // currentPlaylist is replaced only on a successful load, and STALE
                                // or failed loads leave it unchanged.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Carries STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once, so a later setCurrentPlaylist call does not affect
                // this expansion.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    Playlist playlist = null;

                    String oldPlaylistId = oldPlaylist.id;

                    // Each resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is excluded here. A null filename still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A CANCEL that arrived earlier aborts before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before it builds, so a
                                // CANCEL arriving meanwhile can call expander.cancel().
                                expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = oldPlaylist.author;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    expander.description = oldPlaylist.description;
                                    expander.link = oldPlaylist.link;
                                    // The four arrays are passed side by side, and build returns
                                    // the new playlist, which may be null.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked again after building, so a cancel during addTracks
                    // or build overrides a non-null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist. currentPlaylist is only
                            // replaced below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving happens only after the EXPANDED broadcast. The status then
                            // moves to SAVING and ends as SAVED or ERROR_SAVING.
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }


            } else if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself. A null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            } else if ("com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can flag work the worker
        // thread is doing now.
        if (intent != null && "com.mivorio.dev130378.app158042.Radio12350.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, and its onDestroy then cancels any loader or
            // expander still running or pending.
            stopSelf();
        }
        // The CANCEL intent still goes to super, so it is queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
