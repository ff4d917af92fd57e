/*
 * Background IntentService that loads, expands, saves and cancels playlists on request and reports
 * the outcome through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE one at a time
 * on the worker thread, while onStartCommand acts on ACTION_CANCEL as soon as it arrives by
 * setting the shared cancelled flag, cancelling the current loader or expander and stopping the
 * service. Progress is kept as a PlaylistStatus, both in the status field and in private
 * SharedPreferences, so getStatus and the is... helpers can read it from other components. The
 * playlist from a load or expansion is kept in the static loadedPlaylist, which a later EXPAND or
 * SAVE reads, so LOAD or setLoadedPlaylist has to come first.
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

public class Radio6732_PlaylistManager extends IntentService
{
	private static final String PREFS = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	public static final String ACTION_LOAD = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.action.SAVE";

	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Builds an ACTION_LOAD intent with a max age of 0, which loadPlaylist treats as no age limit;
	 * without the extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6732_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the file through a new PlaylistLoader kept in storage so onStartCommand and onDestroy
	 * can cancel it. The playlist is returned only when the load neither failed nor was cancelled
	 * and is young enough: age is start time minus storage.timestamp, so a start of 100000 with
	 * timestamp 40000 gives 60000 ms, accepted for a max age of 86400000 but STALE for 30000. A
	 * negative age is STALE unless maxAgeMillisecs is 0 or less. A load that was cancelled but did
	 * not fail sets no status here; otherwise null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		storage = new Playlist.PlaylistLoader();

		if (storage != null)
		{
			try
			{
				final long startTimeMillis = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled()
						&& !storage.isFailed())
				{
					final long ageMillisecs = startTimeMillis - storage.timestamp;

					if (maxAgeMillisecs <= 0
							|| ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)
					{
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist before onHandleIntent stores it in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for a missing file to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so any component with a ContextWrapper can check it, not just
	 * this instance; UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Installs the playlist that EXPAND and SAVE will work on.
	 */
	static void setLoadedPlaylist(Playlist value)
	{
		loadedPlaylist = value;
	}

	/**
	 * Writes the playlist to filename through a new PlaylistLoader and broadcasts
	 * BROADCAST_PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException ends
	 * in ERROR_SAVING and a BROADCAST_ERROR carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;

		if (playlist == null
				|| filename == null
				|| "".equals(filename))
		{
			error = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// storage now holds a saving loader; onDestroy does not cancel it while status is
			// SAVING.
			storage = new Playlist.PlaylistLoader(playlist);

			if (storage == null)
			{
				return;
			}

			try
			{
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				error = true;
				e.printStackTrace();
			}

		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status, which broadcastError and BROADCAST_PLAYLIST_NOT_LOADED read,
	 * then persists it with commit, which writes synchronously, so getStatus elsewhere sees the
	 * new value once this returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(PREF_STATUS, value.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status name, so callers set the status before
	 * calling; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they report the last setStatus value even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix()
	{
		return "com.mivorio.dev130378.app158042.Radio6732.PlaylistManager.";
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is never reset, so after a cancel a later LOAD on this instance, or an EXPAND with a
	 * loaded playlist, takes its cancelled branch.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current loader, shared with onStartCommand and onDestroy, which cancel it by setting its
	 * state.
	 */
	private volatile Playlist.PlaylistLoader storage;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it lasts across intents and service instances in the same process; written by
	 * LOAD, EXPAND and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Radio6732_PlaylistManager()
 {
		super("Radio6732_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so the file write is not cut short; any other
		// pending or running loader and expander is cancelled.
		if (status != PlaylistStatus.SAVING
				&& storage != null)
		{
			if (storage.isPending() || storage.isRunning())
			{
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before the filename check so isLoadingOrExpanding is true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null
						|| "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// After loading, three cancel checks run in order: the service flag, the loader's
				// state, and an expander left from an earlier EXPAND; any of them gives
				// CANCELLED_LOADING and BROADCAST_ERROR instead of a result.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				if (!cancelled)
				{
					if (storage == null || !storage.isCancelled())
					{
						if ((expander == null || !expander.isCancelled()))
						{
							if (playlist != null)
							{
								if (playlist != null)
								{
									Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									loadedPlaylist = playlist;
									broadcast.putExtra(EXTRA_FILENAME, filename);
									broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
							}
							else
							{
								// With no playlist, EXTRA_STATUS carries what loadPlaylist set,
								// such as STALE or NOT_FOUND, or LOADING if it set nothing.
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(EXTRA_STATUS, status.name());
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Builds a new playlist from the loaded one's metadata plus four string-array
				// resources whose ids come from the intent; a missing id extra becomes 0 and is
				// passed to getStringArray as is.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = loadedPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the extra asks for it and filename is not empty; a
					// null filename passes this check and then makes savePlaylist report
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					if (!cancelled)
					{
						if (playlist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// Stored in the expander field so onStartCommand and onDestroy can
								// cancel it.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (expander != null)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);

									expander.author = playlist.author;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.link = playlist.link;

									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}

					// A cancel of the expander takes precedence over a built playlist.
					if (!(expander != null && expander.isCancelled()))
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Saving runs after EXPANDED is broadcast, so the status then moves on
							// to SAVING and SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist LOAD, EXPAND or setLoadedPlaylist stored last.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{ // Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
	 * so a cancel reaches work already in progress. The cancel intent is still passed on to super
	 * after stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (storage != null)
				{
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
