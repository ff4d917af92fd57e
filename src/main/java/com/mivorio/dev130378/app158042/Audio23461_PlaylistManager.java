/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist from a file, expanding the current playlist with tracks taken from resource
 * string arrays, and saving it to a file. Each job records its progress in private
 * SharedPreferences through setStatus, so other components can query it with the static readers,
 * and reports its outcome through local broadcasts. The static currentPlaylist carries state
 * between jobs: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it, so one of
 * those or setCurrentPlaylist must run first. A CANCEL intent is acted on from the main thread,
 * where it flags the loader or expander that the worker thread is running.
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

public class Audio23461_PlaylistManager extends IntentService
{
	/**
	 * Expander for the current EXPAND job; volatile because onStartCommand and onDestroy cancel it
	 * from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Loader or saver for the current LOAD or SAVE job, replaced on each job; the main thread may
	 * switch its state to CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Last status passed to setStatus; its name is sent in the error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set from a CANCEL intent on the main thread and read by the LOAD and EXPAND branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
    /**
     * Obtained in onCreate; every result broadcast goes through it, so all sends depend on
     * onCreate having run.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives any one service instance; it is the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Broadcast and action strings all begin with this prefix, for example prefix plus
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.";
    }

    public Audio23461_PlaylistManager()
    {
        super("Audio23461_PlaylistManager");
        // Only the in-memory status is reset here; the persisted STATUS value is left as it is
        // until setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age. Without this extra,
     * onHandleIntent would fall back to a default of 86400000 ms.
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent contents = new Intent("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.action.LOAD", null, context, Audio23461_PlaylistManager.class);
        contents.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        contents.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return contents;
    }

    /**
     * Reads the status persisted by setStatus, so callers outside the service can check progress.
     * It returns UNKNOWN when no STATUS key exists, and valueOf throws IllegalArgumentException if
     * the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences
                ("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager", Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains("STATUS")) {
            String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            currentStatus = PlaylistStatus.valueOf(statusName);
        }
        return currentStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a status of EXPANDING
     * makes all three checks return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return ((currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates a fresh loader on every call, so a cancel from the main thread reaches this job. It
     * returns null on cancel, failure, stale data, a missing file or an IOException; each of these
     * sets a status except cancel, which leaves it at LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename,
                                    long maxAgeMillisecs) {
        Playlist thePlaylist = null;
        this.storage = new Playlist.PlaylistLoader();
        if (this.storage != null) {
            try {
                // The time is taken before the load, so the time spent reading the file is not
                // added to the playlist's age.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                // A cancelled load returns null without setting a new status; a failed one sets
                // ERROR_LOADING.
                if (this.storage.isCancelled() || this.storage.isFailed()) {
                    if (this.storage.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return thePlaylist;
                }
                    // Example: a timestamp 1000 ms before now with a max age of 500 gives STALE. A
                    // timestamp later than now gives a negative age, which is also STALE unless
                    // the max age is 0 or less.
                    long age = now - this.storage.timestamp;
                // a max age of zero or less accepts a saved playlist of any age
                if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {
                    thePlaylist = this.storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(thePlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return thePlaylist;
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return thePlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but not while the status is SAVING, so an
        // unfinished save is left alone. A running or pending expansion is always cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) &&
                ((this.storage.isRunning()) || (this.storage.isPending()))) {
            this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
            if ((this.expander.isRunning()) || (this.expander.isPending()))
                this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can flag the job that
        // onHandleIntent is running right now. The CANCEL intent is still handed to super and
        // queued afterwards.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Uses commit rather than apply, so the new status is written before this returns and
     * readStatus in another component sees it at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences(
                "com.mivorio.dev130378.app158042.Audio23461.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString("STATUS", newStatus.name());
                spEditor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, is treated as a save error: the status becomes
     * ERROR_SAVING and an error broadcast carries the filename. On success the status is SAVED and
     * PLAYLIST_SAVED is broadcast.
     */
    private void savePlaylist(Playlist thePlaylist, String filename)
    {
        boolean errorSaving = true;
        if ((thePlaylist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            this.storage = new Playlist.PlaylistLoader(thePlaylist);
            if (this.storage == null)
                return;
            try {
                this.storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                errorSaving = false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!errorSaving) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast carries whatever status is current, so callers call setStatus first. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            if ("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                // The fallback applies only when the extra is absent; buildLoadIntent always
                // supplies 0.
                long maxAgeMillisecs = workIntent.getLongExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist thePlaylist;
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                thePlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load because a cancel can arrive while it runs, and a cancel
                // takes priority over any playlist that was returned.
                if ((this.cancelled) || ((this.storage != null) && (this.storage.isCancelled())) ||
                    ((this.expander != null) && (this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (thePlaylist != null) {
                    if (thePlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = thePlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result without a cancel sends the status left by loadPlaylist, such
                    // as NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS",
                            this.status.name());
                    broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from currentPlaylist plus tracks read from four
                // string-array resources whose ids arrive as extras, each defaulting to 0 when
                // absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String saveAfterFilename = null;
                boolean saveExpanded;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    filesResId = workIntent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = workIntent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = workIntent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = workIntent.getIntExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveAfterFilename = workIntent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                    // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is
                    // not the empty string; a null filename passes this check and is then rejected
                    // by savePlaylist with ERROR_SAVING.
                    saveExpanded = ((!"".equals(saveAfterFilename)) &&
                                    (workIntent.getBooleanExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // A cancel that was already flagged skips reading resources and building the
                // playlist.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlistId, playlistToExpand.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The id and title go to the constructor, and the remaining metadata
                            // is copied across so the expanded playlist keeps it.
                            this.expander.description = playlistToExpand.description;
                            this.expander.author = playlistToExpand.author;
                            this.expander.imageUrl = playlistToExpand.imageUrl;
                            this.expander.link = playlistToExpand.link;
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over a playlist that was built anyway.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first
                    // and then SAVING and SAVED or ERROR_SAVING.
                    if (saveExpanded)
                        savePlaylist(expandedPlaylist, saveAfterFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                if ("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.action.SAVE".equals(action)) {
                    // Saves the static currentPlaylist; if no playlist has been loaded or set,
                    // savePlaylist reports ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    String filename = workIntent.getStringExtra("com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME");
                    savePlaylist(currentPlaylist, filename);
                } else {
                    // CANCEL is acted on in onStartCommand
                    if ("com.mivorio.dev130378.app158042.Audio23461.PlaylistManager.action.CANCEL".equals(action)) {
                        return;
                    }
                    return;
                }
            }
        }
    }
}
