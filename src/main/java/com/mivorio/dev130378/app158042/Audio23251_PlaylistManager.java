/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so other components can ask readStatus and
 * the is… helpers without binding to the service. The last loaded or expanded playlist sits in a
 * static field that EXPAND and SAVE read, so a load or setLoadedPlaylist has to come first. Cancel
 * intents are caught in onStartCommand on the main thread, which flags the running loader or
 * expander; onHandleIntent checks those flags after the work returns.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23251_PlaylistManager extends IntentService
	{
	/**
	 * Static, so it outlives each service instance; it is replaced only after a successful load or
	 * expand, or through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;

	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, while an intent that lacks
	 * this extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context aContext, String filename)
		{
		Intent rs = new Intent(ACTION_LOAD, null, aContext, Audio23251_PlaylistManager.class);
		rs.putExtra(EXTRA_FILENAME, filename);
		rs.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rs;
		}

	static Playlist getLoadedPlaylist()
		{
		return loadedPlaylist;
		}

	/**
	 * Gives UNKNOWN until setStatus has stored a value; the stored string is the enum name written
	 * by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper aContext)
		{
		PlaylistStatus rs = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = aContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			{ rs = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name())); }
		
		return rs;
		}

	static void setLoadedPlaylist(Playlist aPlaylist)
		{
		loadedPlaylist = aPlaylist;
		}

	static boolean isExpanding(ContextWrapper aContext)
		{ return readStatus(aContext) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper aContext)
		{ 
		PlaylistStatus currStatus = readStatus(aContext);
		return (currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING);  
		}

	static boolean isSavingOrExpanding(ContextWrapper aContext)
		{
		PlaylistStatus currStatus = readStatus(aContext);
		return (currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING);  
		}

	public static String getActionPrefix()
		{ return PREFIX_ACTION; }

	/**
	 * Set only in onStartCommand and never cleared, so it lasts for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and passes the age
	 * check, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled load returns null and
	 * leaves the status for onHandleIntent to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
		{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			{
			try
				{
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					{
					if (!loader.isCancelled())
						{ setStatus(PlaylistStatus.ERROR_LOADING); }
					return null;
					}

				long ageMillis = currTime - loader.timestamp;
				// Example: with the one-day default of 86,400,000 ms, a timestamp two days old
				// gives an age of 172,800,000 and so STALE. A timestamp in the future gives a
				// negative age and is stale too.
				if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
					setStatus(PlaylistStatus.STALE);
					return null;
					}

				Playlist rs = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(rs);

				return rs;
				}
			catch (FileNotFoundException e)
				{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e)
				{ 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		
		return null;
		}

	/**
	 * Any null or empty input, or an IOException, ends in ERROR_SAVING plus an error broadcast.
	 * Success sets SAVED and broadcasts BROADCAST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
		{
		if (playlist != null && filename != null && !"".equals(filename))
			{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the shared loader field; onDestroy skips cancelling it while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				{ return; }

			try
				{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(intent);
				return;
				}
			catch (IOException e)
				{ e.printStackTrace(); }
			}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Uses commit rather than apply, so the stored status is written before this returns and
	 * before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus value)
		{
		status = value;

		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
				{
				edit.putString(KEY_STATUS, value.name());
				edit.commit();
				}
			}
		}

	/**
	 * Carries the current status name, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
		{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			{ intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null)
			{ intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(intent);
		}

	public Audio23251_PlaylistManager()
		{ super("Audio23251_PlaylistManager"); }

	@Override
	public void onCreate()
		{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcaster is ready for every handler.
		broadcaster = LocalBroadcastManager.getInstance(this);
		}

	@Override
	public void onDestroy()
		{
		// A save in progress is left to finish. A running or pending load is marked cancelled, and
		// a running or pending expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null)
			{
			if (loader.isRunning() || loader.isPending())
				{ loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
			}

		if (expander != null)
			{
			if (expander.isRunning() || expander.isPending())
				{ expander.cancel(); }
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
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the sender gave no max age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
					{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the result: even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (this.cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
						{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
						}

					if (playlist != null)
						{
						if (playlist != null)
							{
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_LOADED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcast_intent);
							}
						}
					else
						{
						// The status extra gives the reason, such as STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_NOT_LOADED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra(EXTRA_STATUS, status.name());
						broadcast_intent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast_intent);
						}
					}
				else
					{
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					}

				return;
				}

			if (ACTION_EXPAND.equals(action))
				{
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on the loaded playlist; with none loaded it reports
				// ERROR_EXPANDING with neither filename nor id.
				Playlist source = loadedPlaylist;
				String playlistId = null;
				if (source != null)
					{
					playlistId = source.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still follows the extra,
					// and savePlaylist then reports ERROR_SAVING.
					boolean doSave = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if (cancelRequested)
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
						}
					else if (source != null)
						{
						Resources resources = this.getResources();
						if (resources != null)
							{
							// The expander takes the source's id and title, copies the other
							// metadata, appends tracks from four resource arrays read in parallel,
							// and builds a new playlist.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null)
								{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);

								expander.description = source.description;
								expander.author = source.author;
								expander.imageUrl = source.imageUrl;
								expander.link = source.link;

								playlist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}

					// Catches a cancel that came in through onStartCommand while tracks were being
					// added.
					if (expander != null && expander.isCancelled())
						{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
						}

					if (playlist != null)
						{
						setStatus(PlaylistStatus.EXPANDED);
						// EXPANDED is set before the broadcast; an optional save afterwards moves
						// the status on to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
							{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
							}

						if (doSave)
							{ savePlaylist(playlist, filename); }
						}
					else
						{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						}
					}
				else
					{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					}

				return;
				}

			if (ACTION_SAVE.equals(action))
				{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is held statically, which can be null; savePlaylist then
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);

				return;
				}

			if (ACTION_CANCEL.equals(action))
				{
				// cancellation is handled in onStartCommand
				return;
				}
			}
		}

	/** @see android.app.Service#onStartCommand */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
		{
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// the work that is running now instead of waiting behind it. stopSelf then stops the
		// service, which leads to onDestroy.
		if (intent != null)
			{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
				{
				cancelRequested = true;
				if (loader != null)
					{ loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }

				if (expander != null)
					{ expander.cancel(); }

				stopSelf();
				return super.onStartCommand(intent, flags, startId);
				}
			}

		return super.onStartCommand(intent, flags, startId);
		}

	/**
	 * Action and broadcast names share PREFIX_ACTION, which getActionPrefix exposes to receivers;
	 * extras use ACTION_BASE plus a PlaylistManager.extra segment.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev130378.app158042.";
	private static final String PREFIX_ACTION = ACTION_BASE + "Audio23251.PlaylistManager.";
	static final String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
	static final String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";
	static final String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";
	static final String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";

	static final String BROADCAST_LOADED = PREFIX_ACTION + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = PREFIX_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_SAVED = PREFIX_ACTION + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_EXPANDED = PREFIX_ACTION + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = PREFIX_ACTION + "broadcast.ERROR";

	static final String EXTRA_FILENAME = ACTION_BASE + "PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = ACTION_BASE + "PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = ACTION_BASE + "PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = ACTION_BASE + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = ACTION_BASE + "PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = ACTION_BASE + "PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_BASE + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_BASE + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_BASE + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Public so that other components can open the same preferences holding the status.
	 */
	public static final String SHARED_PREFS_NAME = ACTION_BASE + "Audio23251.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	}
