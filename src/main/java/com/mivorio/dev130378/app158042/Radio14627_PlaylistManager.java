/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, saving each
 * step's status in shared preferences and reporting each outcome through local broadcasts. A load
 * reads a file through Playlist.PlaylistLoader, checks how old it is, and on success stores it as
 * the static current playlist. An expand builds a new playlist from that current one plus four
 * string-array resources named in the intent, and can then save it. A save writes the current
 * playlist to a file. Other components follow progress through the static status helpers, and a
 * cancel intent is handled in onStartCommand before it reaches the queue.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests as
 * 'commands' in a service on a separate handler thread.
 */
public class Radio14627_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers; it is replaced after a successful load or expand and read by
     * expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast read it, so it
     * must be set before they run. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy so
     * they can cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; nothing clears it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio14627_PlaylistManager() {
        super("Radio14627_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted;
     * the 24-hour default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.LOAD", null, context,
                Radio14627_PlaylistManager.class);
        load.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return load;
    }

    /**
     * Returns the playlist or null. On null the status is STALE, NOT_FOUND or ERROR_LOADING, or
     * stays LOADING when the loader was cancelled without failing. The loader goes into the field
     * before loading so a cancel can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                long start = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is the time the load started minus the loader's timestamp. With a max
                    // age of 86400000 and a timestamp 90000000 ms earlier, age 90000000 exceeds
                    // the limit, so the status becomes STALE and the playlist is dropped. A
                    // negative age, meaning the timestamp is after the start, also counts as
                    // stale.
                    long age = start - loader.timestamp;

                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so code without a service instance can see it; returns UNKNOWN
     * when nothing has been stored yet. The value is stored with name() and read back with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev130378.app158042.Radio14627.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs && prefs.contains("STATUS")) {
            return PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Prefix shared by this class's action and broadcast strings.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast with
     * no playlist id. Otherwise the status goes SAVING, then SAVED, followed by a PLAYLIST_SAVED
     * broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this saving loader; onDestroy checks for SAVING so that
            // it does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null != loader) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field, then persists the name with commit(), which writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
                "com.mivorio.dev130378.app158042.Radio14627.PlaylistManager", Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the error status first. Filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * isLoading and isSaving also count EXPANDING, so during an expand all three helpers return
     * true.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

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

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write can finish; the expander is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the IntentService worker thread, one queued intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default is 86400000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                String playlistId = null;

                if (null != filename && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns; any of the three flags gives
                    // CANCELLED_LOADING in place of whatever status loadPlaylist set.
                    if (cancelled ||
                            (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, playlistId);
                    } else {
                        if (null != loaded) {
                            Playlist playlist = loaded;
                            if (null != playlist) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING, as loadPlaylist
                            // left it.
                            broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // No load is tried for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, playlistId);
                }

            } else if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                boolean write = false;

                // Expands whatever the last load or expand stored; with none, the status is
                // ERROR_EXPANDING and the broadcast carries no ids.
                Playlist base = currentPlaylist;

                String baseId = null;

                if (null != base) {
                    baseId = base.id;

                    // Four string-array resource ids whose arrays are passed together to
                    // addTracks.
                    int filesResId = intent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");

                    // A null filename also passes this test, since "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        write = intent.getBooleanExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A cancel that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (null != base) {
                        Resources res = getResources();

                        if (null != res) {
                            // Kept in the field so a cancel intent or onDestroy can call cancel()
                            // while the tracks are added and the playlist is built; the base
                            // playlist's metadata is copied onto it.
                            expander = new Playlist.PlaylistExpander(base.id, base.title);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = base.description;
                                expander.imageUrl = base.imageUrl;
                                expander.author = base.author;
                                expander.link = base.link;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over any result, so an expander cancelled after building
                    // still reports CANCELLED_EXPANDING.
                    if (null != expander && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (null != expanded) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The order is AudioService first, then the new current playlist and its
                        // broadcast, then the optional save of the expanded playlist.
                        AudioService.onPlaylistExpanded(expanded);

                        if (null != expanded) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (write) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the static current playlist; savePlaylist then sets SAVING again or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent would see it only after the current request. The intent still goes to
        // super, so it is also queued and later reaches the empty CANCEL branch. stopSelf asks the
        // service to stop, which leads to onDestroy.
        if (null != intent && "com.mivorio.dev130378.app158042.Radio14627.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
