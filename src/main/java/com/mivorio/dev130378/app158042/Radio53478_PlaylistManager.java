/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome to local broadcast receivers. Every status change is kept in a field
 * and also written to SharedPreferences under "STATUS", so the static readStatus helpers can query
 * it from any context. The static currentPlaylist is shared state: a successful LOAD or EXPAND
 * replaces it, and SAVE and EXPAND read it, so one of those or setCurrentPlaylist must run first.
 * CANCEL intents are caught in onStartCommand on the main thread, which flags the loader or
 * expander the worker is currently using.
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

public class Radio53478_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared afterwards, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives service instances and is shared with callers through the getter and
     * setter.
     */
    private static Playlist currentPlaylist = null;

    public Radio53478_PlaylistManager() {
        super("Radio53478_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while the status is SAVING, so a save in progress is not marked
     * cancelled. The expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Clean up any in-progress loading or expanding
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value persisted by setStatus, possibly from another service instance. A missing
     * key gives UNKNOWN, and Enum.valueOf throws IllegalArgumentException if the stored string is
     * not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev130378.app158042.Radio53478.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    // UTILITY METHODS
    public static String getActionPrefix() {
        // Actions and broadcasts are this prefix plus a suffix, such as "action.LOAD" or
        // "broadcast.ERROR". Extra keys use a separate string instead.
        return "com.mivorio.dev130378.app158042.Radio53478.PlaylistManager.";
    }

    /**
     * A maxAge of 0 or less turns off the age check. A header timestamp in the future (age < 0)
     * counts as stale. With maxAge 86,400,000 (one day), a header written 25 hours ago gives age
     * 90,000,000, so STALE is set and the body is never read. If the header read ends cancelled,
     * null is returned and the status stays as the caller set it; if it failed, ERROR_LOADING is
     * set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so that a CANCEL or onDestroy on the main thread can mark it cancelled
        // while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        PlaylistStatus errorStatus = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the time spent reading is not added to the
                // playlist's age.
                long nowTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Check age
                    long age = nowTime - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before handleActionLoad stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        // STALE and FRESH are set inside the try block, so only the failure statuses are applied
        // here.
        if (errorStatus != null) setStatus(errorStatus);
        return playlist;
    }

    /**
     * commit() writes synchronously, so readStatus called anywhere after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app158042.Radio53478.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so a CANCEL arriving during save can still set its state.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // SAVED is set before the broadcast, so a receiver that calls readStatus sees the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                // Now broadcast an intent
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The STATUS extra takes the current status, so callers must call setStatus before this. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            errorIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(errorIntent);

    }

    /**
     * A max age of 0 turns off the age check. By contrast, a LOAD intent without this extra gets
     * the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Radio53478_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before any work starts, so isLoading reports true during
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                // 1000 * 60 * 60 * 24 is 86,400,000 ms (one day). This fits in an int before it is
                // widened to long.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                handleActionLoad(filename, maxAgeMillisecs);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes the shared currentPlaylist and not anything carried in the intent.
                // If nothing has been loaded or set, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                handleActionSave(playlist, filename);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String sourceId = source.id;
                // All four IDs must be supplied. A missing extra gives 0, and getStringArray
                // throws Resources.NotFoundException for an ID that does not exist.
                final int filesResId = intent.getIntExtra(
                        "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                // Optionally save
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                // Only an empty filename disables saving here. A null filename still reads the
                // flag, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = ("".equals(filename) ? false :
                        intent.getBooleanExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                // This checks only for a cancel that arrived before expansion started. A cancel
                // during addTracks is caught by the isCancelled check further down.
                if (cancelled) {
                    // Cancel immediately
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in the field so that onStartCommand or onDestroy can cancel it
                        // while addTracks runs.
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = source.description;
                            playlistExpander.author = source.author;
                            playlistExpander.imageUrl = source.imageUrl;
                            playlistExpander.link = source.link;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation takes priority even if build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later SAVE intent writes the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        loadedIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                    // The status then moves from EXPANDED to SAVING, and finally to SAVED or
                    // ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourceId);
                }
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL can reach a loader or
     * expander that the worker is using for an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, CANCEL included, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleActionLoad(String filename, long maxAgeMillis) {
        if (filename != null && !"".equals(filename)) {
            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load, this overrides any status loadPlaylist set. The expander
            // field may still hold one cancelled during an earlier EXPAND.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = newPlaylist;
                loadedIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else {
                // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, and the STATUS extra
                // tells them apart.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());
                loadedIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else {
            // A null or empty filename is reported as ERROR_LOADING without any attempt to read a
            // file.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    private void handleActionSave(Playlist playlist, String filename) {
        savePlaylist(playlist, filename);
    }
}
