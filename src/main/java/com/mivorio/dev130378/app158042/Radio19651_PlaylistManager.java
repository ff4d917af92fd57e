/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome to local broadcast receivers with a status name, filename or playlist id as
 * extras. Each step goes through setStatus, which keeps the status both in a field and in shared
 * preferences, so other components can read it through getStatus and the is... helpers without
 * binding to the service. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which later expand and save requests take as their input, so a load has to succeed before they
 * have anything to work on. A cancel intent is handled on the main thread in onStartCommand and
 * flags the running loader or expander, which the worker checks once each job returns.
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

public class Radio19651_PlaylistManager extends IntentService
{
	// Intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";

	// Preferences holding the last status
	private static final String PREFS_NAME = "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// One day
	private static final long DEFAULT_PLAYLIST_CACHE_AGE = 86400000L;
	// A max age of 0 skips the staleness check
	private static final long NO_CHECK_CACHE_AGE = 0L;

	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; savePlaylist also replaces the loader with one wrapping the playlist being
	 * saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; the load path checks it after loading and the expand path
	 * before expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a service instance; a successful load or expand replaces it, and
	 * expand and save requests read it as their input.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Radio19651_PlaylistManager()
	{
		super("Radio19651_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result intent in this class is sent through this manager, so broadcasts stay
		// inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled; only a loader doing a load is flagged, while
		// any pending or running expander is cancelled.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier job.
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent matches none of its branches and
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			Playlist playlist = null;
			String action = intent.getAction();
			String filename = null;
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a cached playlist older than one day counts as stale;
				// createLoadIntent passes 0 to skip that check.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_CACHE_AGE);
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxage);
					// Cancellation can come from the flag or from the loader or expander itself;
					// either way the result is reported as cancelled rather than loaded.
					boolean didNotFinish = cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled();
					if(didNotFinish)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent notify = new Intent();
								notify.setAction(ACTION_PLAYLIST_LOADED);
								notify.addCategory(Intent.CATEGORY_DEFAULT);
								// Becomes the input for later expand and save requests; the status
								// stays FRESH as set by loadPlaylist.
								currentPlaylist = playlist;
								notify.putExtra(EXTRA_FILENAME, filename);
								notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(notify);
								return;
							}
						}
						else
						{
							Intent notify = new Intent();
							notify.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notify.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the cause that loadPlaylist recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							notify.putExtra(EXTRA_STATUS, status.name());
							notify.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notify);
						}
					}
				}
			}
			else
			{
				if(ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					playlist = currentPlaylist;
					if(playlist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					else
					{
						// The source id, kept for the error broadcasts below.
						String infn = playlist.id;
						// Each id selects a string array resource; the four arrays are handed
						// together to addTracks.
						int files_resid = intent.getIntExtra(EXTRA_FILES_RESID, 0);
						int titles_resid = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
						int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
						int tracktypes_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// Autosave is off when the filename is the empty string, whatever the flag
						// says.
						boolean autosave = !"".equals(filename)
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						Playlist expandedfile = null;
						if(cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
							return;
						}
						else
						{
							Resources resources = getResources();
							if(playlist != null && resources != null)
							{
								// Stored in the field so a cancel intent or onDestroy can stop the
								// expansion from the main thread.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if(expander != null)
								{
									String[] sourcefiles = resources.getStringArray(files_resid);
									String[] titles = resources.getStringArray(titles_resid);
									String[] descriptions = resources.getStringArray(descriptions_resid);
									String[] tracktypes = resources.getStringArray(tracktypes_resid);
									Playlist.PlaylistExpander playlistexpander = expander;
									// Copies the source playlist's description, author, imageUrl and
									// link onto the expander before expanding.
									playlistexpander.description = playlist.description;
									playlistexpander.author = playlist.author;
									playlistexpander.imageUrl = playlist.imageUrl;
									playlistexpander.link = playlist.link;
									expandedfile = playlistexpander.addTracks(sourcefiles, titles, descriptions, tracktypes)
											.build();
								}
							}
						}
						// Checked after building, since a cancel can arrive while addTracks runs.
						boolean didNotFinish = expander != null && expander.isCancelled();
						if(didNotFinish)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, infn);
						}
						else
						{
							if(expandedfile != null)
							{
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService gets the expanded playlist, before it replaces
								// the current playlist.
								AudioService.onPlaylistExpanded(expandedfile);
								if(expandedfile != null)
								{
									Intent notify = new Intent();
									notify.setAction(ACTION_PLAYLIST_EXPANDED);
									notify.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedfile;
									notify.putExtra(EXTRA_PLAYLIST_ID, expandedfile.id);
									broadcastManager.sendBroadcast(notify);
								}
								// Saving runs after the expanded broadcast, so the status moves on
								// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
								if(autosave)
								{
									savePlaylist(expandedfile, filename);
								}
							}
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, infn);
							}
						}
					}
				}
				else if(ACTION_SAVE.equals(action))
				{
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever currentPlaylist holds; with nothing loaded yet, savePlaylist
					// reports ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				}
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist result = null;
		// Replaces the loader field so a cancel intent and onDestroy act on this load.
		loader = new Playlist.PlaylistLoader();
		boolean failed = false;
		if(loader == null)
		{
			failed = true;
		}
		else
		{
			try
			{
				// Taken before loading, so the time the load itself takes does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader counts as failed but sets no status here; onHandleIntent then
				// sets CANCELLED_LOADING.
				failed = loader.isCancelled() || loader.isFailed();
				if(!failed)
				{
					long loadtime = loader.timestamp;
					long filedate = now - loadtime;
					// A max age of 0 accepts any age. Otherwise, with now at 100,000 and a
					// timestamp of 40,000, the age is 60,000, which is fresh for a max age of
					// 86,400,000; a timestamp later than now gives a negative age and is treated
					// as stale.
					if(maxage > 0 && (filedate < 0 || filedate > maxage))
					{
						setStatus(PlaylistStatus.STALE);
						failed = true;
					}
					else
					{
						// Only a fresh playlist is built and handed to AudioService.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
					}
				}
				else if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				failed = true;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				failed = true;
			}
		}
		if(failed)
		{
			result = null;
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fn)
	{
		// A null playlist, or a null or empty filename, fails at once without touching the loader.
		boolean failed = playlist == null || fn == null || "".equals(fn);
		if(!failed)
		{
			// SAVING is set before the loader is replaced, so onDestroy leaves this loader running
			// rather than marking it cancelled.
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist for loader.save; this also replaces the loader field.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}
			else
			{
				try
				{
					loader.save(this, fn);
					setStatus(PlaylistStatus.SAVED);
					Intent notify = new Intent();
					notify.setAction(ACTION_PLAYLIST_SAVED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra(EXTRA_FILENAME, fn);
					broadcastManager.sendBroadcast(notify);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					failed = true;
				}
			}
		}
		// Covers both the argument check and an IOException from save; the error broadcast carries
		// the filename.
		if(failed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);
		}
	}

	/**
	 * Updates the field and shared preferences; commit is synchronous, so the stored value is in
	 * place before the next broadcast is sent.
	 */
	private void setStatus(PlaylistStatus newstatus)
	{
		status = newstatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(PREF_STATUS, newstatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works from any component's context even when the service
	 * is not running; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, 0);
		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			result = PlaylistStatus
					.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastError(String filename, String playlistid)
	{
		Intent notify = new Intent();
		notify.setAction(ACTION_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the cause apart by this status name; the filename and id are added only
		// when they are non-null.
		notify.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			notify.putExtra(EXTRA_FILENAME, filename);
		if(playlistid != null)
			notify.putExtra(EXTRA_PLAYLIST_ID, playlistid);
		broadcastManager.sendBroadcast(notify);
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// Loads built here use a max age of 0, so a cached playlist is accepted whatever its age.
		Intent result = new Intent(ACTION_LOAD, null, context, Radio19651_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_CHECK_CACHE_AGE);
		return result;
	}

	public static String getPrefix()
	{
		// Matches the start of every action and broadcast string declared above, but not the
		// extras.
		return "com.mivorio.dev130378.app158042.Radio19651.PlaylistManager.";
	}
}
