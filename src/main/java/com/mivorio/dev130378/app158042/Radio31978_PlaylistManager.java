/*
 * Loads, expands and saves one playlist on the IntentService worker thread, which handles one
 * request at a time, and reports each outcome as a local broadcast. Each step writes a status to
 * SharedPreferences so other components can poll it through readStatus and its helpers. LOAD reads
 * a file through PlaylistLoader and rejects it if it is too old. EXPAND builds a larger playlist
 * from the current one plus four string-array resources, and can save the result. SAVE writes the
 * current playlist. The static currentPlaylist is set by successful loads and expansions and read
 * by EXPAND and SAVE; CANCEL is acted on in onStartCommand, on the main thread, while the worker
 * may still be busy.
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

public class Radio31978_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker and read in onDestroy on the main thread, hence volatile; setStatus
     * keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String BASE_NAME = "com.mivorio.dev130378.app158042.Radio31978.PlaylistManager.";
    /**
     * Extras use this prefix, not BASE_NAME, so receivers must read them with these exact keys.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev130378.app158042.PlaylistManager.";

    private static final String ACTION_CANCEL = BASE_NAME + "action.CANCEL";
    private static final String ACTION_LOAD = BASE_NAME + "action.LOAD";
    private static final String ACTION_EXPAND = BASE_NAME + "action.EXPAND";
    private static final String ACTION_SAVE = BASE_NAME + "action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Used as the SharedPreferences file name, not as a key prefix; STATUS_KEY is the only key
     * written to it.
     */
    private static final String PREF_PREFIX = "com.mivorio.dev130378.app158042.Radio31978.PlaylistManager";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_NAME + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BASE_NAME + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED = BASE_NAME + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_NAME + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Set on the worker and changed from onStartCommand and onDestroy on the main thread, hence
     * volatile; savePlaylist also reuses this field for saving.
     */
    private volatile com.mivorio.dev130378.app158042.Playlist.PlaylistLoader loader;
    private volatile com.mivorio.dev130378.app158042.Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so any load or expand that this instance handles afterwards ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist are what write it.
     */
    private static com.mivorio.dev130378.app158042.Playlist currentPlaylist;

    /**
     * Every action and broadcast name starts with this prefix, so receivers can match on it;
     * extras use a different prefix.
     */
    public static String getActionPrefix() {
        return BASE_NAME;
    }

    public Radio31978_PlaylistManager() {
		super("Radio31978_PlaylistManager");
	}

    // Load request that accepts the stored playlist regardless of its age.
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio31978_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 fails the maxAgeMillis > 0 test in loadPlaylist; without this extra,
        // onHandleIntent would default to 86,400,000 ms (24 hours).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any onHandleIntent call, and every broadcast from this service goes
		// through it, so they stay within the process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread, so a load or expansion running on the worker sees the flag
            // and states set here and can stop early.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = com.mivorio.dev130378.app158042.Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The super call still queues the cancel intent, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
		// While saving, the loader field holds the save in progress, so it is left running;
		// otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = com.mivorio.dev130378.app158042.Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
		}

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default when the extra is absent is 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING/*Missing filename*/);
					broadcastError(filename, null);
					return;
				}

                final com.mivorio.dev130378.app158042.Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A CANCEL can arrive during the load. The expander field may still hold one from
                // an earlier EXPAND on this instance, and if that one was cancelled, this load
                // also reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist carries the status left by loadPlaylist (NOT_FOUND, STALE or
                // ERROR_LOADING), so receivers can tell why.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                // This also makes the loaded playlist the current one.
                broadcastPlaylistLoaded(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Needs a playlist from an earlier load, expansion or setCurrentPlaylist call.
                final com.mivorio.dev130378.app158042.Playlist expandablePlaylist = getCurrentPlaylist();
                if (expandablePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String expandPlaylistId = expandablePlaylist.id;

                // Callers must supply all four ids. 0 is never a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename (null) still passes the empty-string test. If the boolean
                // extra is true, savePlaylist then rejects the null filename with ERROR_SAVING
                // after the expansion succeeds.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                com.mivorio.dev130378.app158042.Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a cancel that has already arrived
                // skips all the work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, expandablePlaylist.id);
                    return;

                } else if (expandablePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so that a CANCEL or onDestroy can reach it while it
                        // builds; id and title go to the constructor, and the other metadata is
                        // copied below.
                        expander = new com.mivorio.dev130378.app158042.Playlist.PlaylistExpander(expandablePlaylist.id, expandablePlaylist.title);
                        if (expander != null) {

                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);

                            expander.description = expandablePlaylist.description;
                            expander.imageUrl = expandablePlaylist.imageUrl;
                            expander.author = expandablePlaylist.author;
                            expander.link = expandablePlaylist.link;

                            // The four arrays are passed as parallel lists of file names, titles,
                            // descriptions and track types.
                            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel during the build wins even if a playlist was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, expandPlaylistId);

                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, receivers and currentPlaylist all receive the expanded
                    // playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    // The status then moves on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, expandPlaylistId);
                }

			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well so that pollers see SAVING even if savePlaylist rejects its
				// input right away.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(getCurrentPlaylist(), filename);

			} else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand handles this.
            }
		}
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
	 * the loader field with a saving loader, which onDestroy leaves alone while the status is
	 * SAVING, and on success it sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final com.mivorio.dev130378.app158042.Playlist savablePlaylist, final String filename) {
		if (savablePlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		loader = new com.mivorio.dev130378.app158042.Playlist.PlaylistLoader(savablePlaylist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null and leaves the reason in status: ERROR_LOADING, STALE or NOT_FOUND. After a
	 * cancel it returns null without changing the status, and the caller reports the cancel.
	 */
	private com.mivorio.dev130378.app158042.Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		loader = new com.mivorio.dev130378.app158042.Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		com.mivorio.dev130378.app158042.Playlist playlist = null;

        try {
            // Taken before the load, so the time spent reading the file does not count toward its
            // age.
            final long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            final long fileAge = now - loader.timestamp;

            // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
            // fileAge is greater than the limit, so the result is STALE. A timestamp in the future
            // gives a negative age and is also STALE.
            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this clause must stay ahead
            // of the general one to report NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
		return playlist;
	}

    /**
     * Reports the last status this service committed, which stays in preferences after the service
     * stops. valueOf throws IllegalArgumentException if the stored name is not a constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads preferences again, so two calls may see different statuses if the service
     * writes between them.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * The field is set first because the broadcast methods read it. commit writes synchronously,
	 * so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus s) {
		status = s;

        final SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(STATUS_KEY, status.name());
        editor.commit();
	}

    /**
     * Callers set status first because it is copied into the broadcast; a null filename or id is
     * left out of the intent rather than sent as null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final com.mivorio.dev130378.app158042.Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final com.mivorio.dev130378.app158042.Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the playlist loaded earlier, so a later SAVE writes the expanded version.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    static void setCurrentPlaylist(final com.mivorio.dev130378.app158042.Playlist playlist) {
        // Lets other components choose the playlist that EXPAND and SAVE work on, without loading
        // one from a file.
        currentPlaylist = playlist;
    }

    static com.mivorio.dev130378.app158042.Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
