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
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL intents one at a time on its worker
 * thread and reports results through local broadcasts. The status is kept in shared preferences so
 * the static is* queries can read it without a service instance.
 */
public class Radio93754_PlaylistManager extends IntentService
{
    // Actions supported by this service
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD   = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE   = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.action.SAVE";

    // Broadcasts sent by this service
    private static final String BROADCAST_ERROR               = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Intent extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME              = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Shared preferences file and key in which the status is saved
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager";
    private static final String PREF_STATUS      = "STATUS";

    /**
     * Static, so it outlives any single service instance within the process. EXPAND and SAVE work
     * on whatever a prior LOAD, EXPAND or setCurrentPlaylist left here, and they fail when it is
     * null.
     */
    private static Playlist       currentPlaylist;
    private        LocalBroadcastManager broadcastManager;


    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Once set, it stays true for this instance, so later LOAD or EXPAND
     * intents handled by it report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Create an intent for loading a playlist
     *
     * @param context the context from which this will be called
     * @param filename the file from which the playlist should be loaded
     * @return an intent that carries the data necessary to load the playlist
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio93754_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a saved file is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist with the given filename
     *
     * @param filename the name of the file from which the playlist should be loaded
     * @param maxAge the maximum acceptable age of a loaded playlist
     * @return the new playlist or null if the file could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        // This local shadows the field. It is only set in the catch blocks and then passed to
        // setStatus.
        PlaylistStatus status;

        if (loader != null)
        {
            try
            {
                // Taken before the load, so age counts from when the load started.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // Make sure that the load operation was not cancelled or interrupted in some manner
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // Example: with maxAge 86,400,000 (24 hours) and a file timestamp 90,000,000
                    // ms before now, age exceeds maxAge and the status becomes STALE. A timestamp
                    // in the future gives a negative age, which is rejected unless maxAge <= 0.
                    final long age = now - loader.timestamp;

                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and before currentPlaylist is assigned.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        // File exists, but it is too old to be considered valid
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // A cancelled load returns null here without changing the status, so it stays
                // LOADING. An interrupted (failed) load has set ERROR_LOADING.
                return result;
            }
            catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND without a stack trace; other I/O
                // failures become ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return result;
    }

    /**
     * Get the status of the playlist manager
     *
     * @param context used to access the shared preferences file in which status is saved
     * @return the saved status of the PlaylistManager
     */
    static PlaylistStatus getStatus (ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name, so PREF_STATUS must only be written through setStatus.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
                                                                        PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Get the string used to prefix all playlist intent actions
     *
     * @return the prefix
     */
    public static String getActionPrefix()
    {
        // Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys,
        // which lack the Radio93754 segment.
        return "com.mivorio.dev130378.app158042.Radio93754.PlaylistManager.";
    }

    /**
     * Set the current playlist
     *
     * @param value the current playlist
     */
    static void setCurrentPlaylist(Playlist value)
    {
        currentPlaylist = value;
    }

    /**
     * Saves the given playlist to the given file
     *
     * @param playlistToSave the playlist to save
     * @param filename the name of the file to which the playlist is saved
     */
    private void savePlaylist(Playlist playlistToSave, String filename)
    {
        // ERROR_SAVING is set before broadcastError because the broadcast carries the current
        // status.
        if (playlistToSave == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlistToSave);

        if (loader == null)
        {
            return;
        }

        try
        {
            // SAVED is only set once save returns; any IOException leaves ERROR_SAVING instead.
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Update the record of the status of the PlaylistManager and save it to the shared preferences
     *
     * For saves and loads, the status contains if the operation failed or succeeded, but for
     * expansions, it contains only which stage of the expansion process is currently running,
     * or the final state when it has finished processing.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first, so broadcasts that read this.status see the new value even if
        // preferences are unavailable.
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the static queries see the new status as soon as
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * Handles sending an Intent indicating an error has occurred.
     *
     * @param filename the name of the playlist file involved (or null if none is involved)
     * @param playlistId the ID of the playlist involved (or null if none is involved)
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the last playlist managed by the PlaylistManager (if any).
     *
     * @return the last playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns whether the PlaylistManager is currently expanding a playlist.
     *
     * @param context the ContextWrapper from which this was called
     * @return true if PlaylistManager is currently expanding a playlist, false otherwise
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the PlaylistManager is currently loading a playlist.
     *
     * @param context the ContextWrapper from which this was called
     * @return true if PlaylistManager is currently loading a playlist, false otherwise
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        // EXPANDING counts as loading as well as expanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether the PlaylistManager is currently saving a playlist.
     *
     * @param context the ContextWrapper from which this was called
     * @return true if PlaylistManager is currently saving a playlist, false otherwise
     */
    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);

        // EXPANDING counts as saving too, since an expansion may end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio93754_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio93754_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses broadcastManager. It is set here, before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save is never cancelled on destroy. A running or pending loader is only marked
        // CANCELLED outside SAVING.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String  action = intent.getAction();
            Playlist expandedPlaylist = null;

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written before the filename check, so even a rejected intent passes
                // through LOADING first.
                setStatus(PlaylistStatus.LOADING);

                final String  filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 86,400,000 ms, which is 24 × 60 × 60 × 1000, one
                // day. createLoadIntent always sets 0 instead.
                final long    maxAge   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86_400_000);
                Playlist newPlaylist   = null;

                if (filename == null || "".equals(filename))
                {
                    // No use trying to get anything done without a valid name, so stop now
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                newPlaylist = loadPlaylist(filename, maxAge);

                // Checked after loading, so a cancel that arrives mid-load discards a playlist
                // already read, even though loadPlaylist has already told AudioService.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    // Load was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (newPlaylist != null)
                {
                    if (newPlaylist != null)
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist only changes on a successful load that was not
                        // cancelled.
                        currentPlaylist = newPlaylist;

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // A snapshot of the static, so changes to currentPlaylist during the expansion do
                // not affect this run.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                final String basePlaylistId = basePlaylist.id;

                // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns off saving. A null one still reaches savePlaylist, which
                // rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) &&
                                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);

                    return;
                }
                else if (basePlaylist != null)
                {
                    final Resources resources = getResources();

                    if (resources != null)
                    {
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                        if (expander != null)
                        {
                            final String[] files        = resources.getStringArray(filesResId);
                            final String[] titles       = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                            expander.description = basePlaylist.description;
                            expander.imageUrl    = basePlaylist.imageUrl;
                            expander.author      = basePlaylist.author;
                            expander.link    = basePlaylist.link;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancelled it!
                if (expander != null && expander.isCancelled())
                {
                    // A cancel during addTracks or build wins over a built playlist: the result is
                    // dropped and currentPlaylist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);

                    return;
                }

                if (expandedPlaylist != null)
                {
                    final PlaylistStatus newStatus = PlaylistStatus.EXPANDED;
                    // Set before the save, so when saveAfterExpanding is true, SAVING followed by
                    // SAVED or ERROR_SAVING replaces it as the final status.
                    setStatus(newStatus);

                    // AudioService receives the expanded playlist. currentPlaylist only switches to
                    // the expanded one below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding)
                    {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when currentPlaylist is
                // null or the filename extra is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expansion already running on the worker thread instead of waiting
            // behind it.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which applies its own cancellation checks. The
                // CANCEL intent is still queued by super.onStartCommand, and onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        // Let onHandleIntent() process the intent
        return super.onStartCommand(intent, flags, startId);
    }
}
