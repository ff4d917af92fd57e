/*
 * Runs playlist work on a background queue: it loads a playlist file, expands the in-memory
 * playlist with tracks from resource arrays, and saves it, reporting each outcome through local
 * broadcasts. Each step records its status in a volatile field and in shared preferences, so the
 * static query methods can read the last status from any context, even when the service is not
 * running. Loaded or expanded playlists are kept in the static currentPlaylist, which expand and
 * save work on, so a load (or setCurrentPlaylist) must come first. A cancel intent is handled in
 * onStartCommand, outside the queue, by flagging the active loader and expander.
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

//
//	Radio52068_PlaylistManager.java
//
//	loads and expands playlists
//
public class Radio52068_PlaylistManager extends IntentService
{
	//--------------------------------------------------------------------
	//    constants
	//--------------------------------------------------------------------
	private static final String PACKAGE_NAME		=	"com.mivorio.dev130378.app158042";			// package name
	/**
	 * Used both for incoming actions and for outgoing broadcast actions such as
	 * broadcast.PLAYLIST_LOADED; getActionPrefix exposes it so receivers can build their filters.
	 */
	private static final String ACTION_PREFIX		=	PACKAGE_NAME		+ ".Radio52068.PlaylistManager.";	// broadcast action prefix
	/**
	 * Name of the preferences file; the status is stored in it under the key "STATUS" as the enum
	 * constant's name.
	 */
	private static final String PREFS_NAME			=	PACKAGE_NAME		+ ".Radio52068.PlaylistManager";	// shared preferences holding the status
	private static final String ACTION_LOAD			=	ACTION_PREFIX		+ "action.LOAD";		// load the playlist
	private static final String ACTION_EXPAND		=	ACTION_PREFIX		+ "action.EXPAND";		// expand the playlist
	private static final String ACTION_SAVE			=	ACTION_PREFIX		+ "action.SAVE";		// save the playlist
	private static final String ACTION_CANCEL		=	ACTION_PREFIX		+ "action.CANCEL";		// cancel an operation
	/**
	 * Extra keys use ".PlaylistManager.extra." rather than the action prefix, so both must be
	 * matched exactly by senders and receivers.
	 */
	private static final String EXTRA_FILENAME		=	PACKAGE_NAME		+ ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID	=	PACKAGE_NAME		+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID	=	PACKAGE_NAME		+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	=	PACKAGE_NAME		+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	=	PACKAGE_NAME		+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING	=	PACKAGE_NAME		+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID	=	PACKAGE_NAME		+ ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS		=	PACKAGE_NAME		+ ".PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent, ACTION_LOAD uses one day instead.
	 */
	private static final String EXTRA_MAX_AGE		=	PACKAGE_NAME		+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	//--------------------------------------------------------------------
	//    volatile variables
	//--------------------------------------------------------------------
	private volatile boolean		cancelled;						// set to cancel an operation
	/**
	 * Written by the worker thread in onHandleIntent and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile; the same field holds the loader for both loading and
	 * saving.
	 */
	private volatile Playlist.PlaylistLoader	playlistLoader;		// playlist loader
	private volatile Playlist.PlaylistExpander	playlistExpander;	// playlist expander
	/**
	 * Broadcasts copy this field into EXTRA_STATUS, so it must be set before any broadcast that
	 * reports it.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;						// the current status

	//--------------------------------------------------------------------
	//    static variables
	//--------------------------------------------------------------------
	private static	Playlist		currentPlaylist;				// the current playlist

	//--------------------------------------------------------------------
	//    regular variables
	//--------------------------------------------------------------------
	private LocalBroadcastManager	broadcastManager;								// broadcast manager

	
	//--------------------------------------------------------------------
	//    Constructor
	//--------------------------------------------------------------------
	public Radio52068_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Radio52068_PlaylistManager");
	}

	//--------------------------------------------------------------------
	//    createLoadIntent -- create an intent to load a playlist
	//--------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio52068_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so a file loaded through this intent is treated as fresh
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE,	0L);
		return intent;
	}
	
	//--------------------------------------------------------------------
	//    loadPlaylist -- load the playlist
	//--------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Each call replaces the previous loader, so a cancel only reaches the loader of the
		// current operation.
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before reading, so the time spent reading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// When the read is cancelled, the status stays as the caller set it; when it fails
				// without throwing, it becomes ERROR_LOADING. Null is returned in both cases.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
			        // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
			        // now, the age exceeds the limit and the status becomes STALE with null
			        // returned; a timestamp later than now gives a negative age and is also STALE.
			        final long ageMillisecs = now - playlistLoader.timestamp; 

			        if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs))
			        {
						setStatus(PlaylistStatus.STALE);
					}
			        else
			        {		
						// AudioService is told about the playlist here, before onHandleIntent
						// assigns currentPlaylist and sends PLAYLIST_LOADED.
						playlist = playlistLoader.getPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException, of which it is a subclass, so a missing file is
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null whenever the playlist is stale, missing, failed or cancelled; onHandleIntent tells
		// these apart through the status.
		return playlist;
	}	
	
	//--------------------------------------------------------------------
    //	getStatus -- Retrieve the status of any playlist operation
	//--------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final PlaylistStatus valueDefault = PlaylistStatus.UNKNOWN;
		PlaylistStatus value = valueDefault;
		// Reads persisted state rather than the instance field, so it works without a service
		// instance; with no stored key the result is UNKNOWN.
		final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref != null && pref.contains("STATUS"))
		{
			value = PlaylistStatus.valueOf(pref.getString("STATUS", valueDefault.name()));
		}
		
		return value;
	}	
	
	//--------------------------------------------------------------------
	//    isExpanding -- Is the playlist currently being expanded?
	//--------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context)
	{
		// Because the status is persisted, this reports the last recorded state even after the
		// service has stopped.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------
	//    isLoadingOrExpanding -- Is the playlist currently being loaded or expanded?
	//--------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	
	//--------------------------------------------------------------------
	//    isSavingOrExpanding -- Is the playlist currently being saved or expanded?
	//--------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING  || stat == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------
    //	getActionPrefix
	//--------------------------------------------------------------------
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	//--------------------------------------------------------------------
    //	getCurrentPlaylist -- Retrieve the current playlist
	//--------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	//--------------------------------------------------------------------
    //	setCurrentPlaylist -- Save the current playlist
	//--------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	//--------------------------------------------------------------------
    //	savePlaylist
	//--------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or an empty or null filename ends in ERROR_SAVING and an error
		// broadcast, which carries the filename only if it is non-null.
		if (playlist == null  || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader wraps the playlist to write it; while the status is SAVING, onDestroy
			// leaves this loader alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent result = new Intent();
					// Receivers learn of a completed save only through this action, which carries
					// the filename.
					result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					
					result.putExtra(EXTRA_FILENAME, filename);
					
					// Sent only after save returns without throwing.
					broadcastManager.sendBroadcast(result);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	//--------------------------------------------------------------------
    //	setStatus -- Save the status of any playlist operation
	//--------------------------------------------------------------------
	private void setStatus(PlaylistStatus stat)
	{
		// The field is set first so that a broadcastError call right after sees the new status.
		status = stat;
		
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (pref != null)
		{
			final SharedPreferences.Editor editor = pref.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", stat.name());
				// commit writes synchronously, so getStatus called from another thread sees the
				// new value once this returns.
				editor.commit();
			}
		}
	}	

	//--------------------------------------------------------------------
    //    broadcastError
	//--------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId)
	{
		Intent error = new Intent();
		// Failures of every action share this broadcast; EXTRA_STATUS tells them apart, for
		// example ERROR_SAVING versus CANCELLED_EXPANDING.
		error.setAction(getActionPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		
		error.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			error.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(error);
	}
	
	//--------------------------------------------------------------------
    //	onCreate
	//--------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		// The base class sets up the worker thread that later runs onHandleIntent.
		super.onCreate();

		//	get the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//--------------------------------------------------------------------
    //	onDestroy
	//--------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		//	cancel any ongoing loading or expanding operation
		if (status != PlaylistStatus.SAVING)
		{
			// Cancelling is done by setting the loader's state directly; it is skipped during
			// SAVING so a save in progress is allowed to finish.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			// The expander is cancelled whatever the status, so an expansion cut short ends in
			// CANCELLED_EXPANDING.
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	//--------------------------------------------------------------------
    //    onHandleIntent
	//--------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			//	ACTION_LOAD -- load the playlist
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the filename is checked, so isLoadingOrExpanding reports true
				// for the whole read.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);			
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets it to zero.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);	// one day by default

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					//	try to load the playlist into memory (i.e. currentPlaylist)
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after the read and also covers an expander left from an earlier
					// expansion; cancelled is only ever set to true, so after a cancel every later
					// load in this instance takes this branch.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					//	the playlist was loaded -- proceed with normal operations
					else if (playlist != null)
					{
						//	send a broadcast to indicate that the playlist has been successfully loaded
						if (playlist != null)
						{
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);

							// Makes the loaded playlist the target of later ACTION_EXPAND and
							// ACTION_SAVE requests.
							currentPlaylist = playlist; 
							result.putExtra(EXTRA_FILENAME, filename);
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}		
					}
		
					//	the playlist was not loaded successfully
					else
					{
						Intent result = new Intent();
						// Sent for a playlist that is stale, missing or unreadable, as opposed to
						// a cancelled one, which gets the error broadcast.
						result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
		
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);	

						broadcastManager.sendBroadcast(result);
					}
				}
			}

			//	ACTION_EXPAND -- expand the playlist
			else if (ACTION_EXPAND.equals(action))
			{
				// Persisted before the current playlist is checked, so isExpanding and
				// isSavingOrExpanding report true during expansion.
				setStatus(PlaylistStatus.EXPANDING);
				
				//	get the current playlist
				final Playlist playlist0 = currentPlaylist;

				if (playlist0 != null)
				{
					Playlist playlist = null;			//	new playlist after expansion
					// Captured before expansion so that error broadcasts name the playlist that
					// was being expanded.
					final String playlistId = playlist0.id;		//	id of current (unexpanded) playlist
									
					//	get the intent extras
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						
					//	if cancelled, broadcast an error
					if (cancelled)
					{
						// A cancel that arrived before this intent was handled stops expansion
						// before any resources are read.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist0.id);
						return;
					}
	
					//	process the playlist
					else if (playlist0 != null)
					{
						final Resources resources = getResources();
	
						if (resources != null)
						{
							// The expander starts from the original playlist's id and title, and
							// the copied fields carry its remaining metadata into the new
							// playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist0.id, playlist0.title);
							
							if (playlistExpander != null)
							{
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								
								playlistExpander.author = playlist0.author;
								playlistExpander.description = playlist0.description;
								playlistExpander.link = playlist0.link;
								playlistExpander.imageUrl = playlist0.imageUrl;
								
								// The four resource arrays become the expanded playlist's tracks;
								// build returns the new playlist, leaving playlist null only if
								// the expander or resources were missing.
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
	
					//	if cancelled, broadcast an error
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// Cancellation during addTracks or build wins over a built playlist, so a
						// cancelled expansion is never published.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
	
					//	if the playlist was expanded successfully
					else if (playlist != null)
					{
						// Set before the broadcast so the status a receiver reads already shows
						// the expansion finished.
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						
						//	send a broadcast to indicate that the playlist has been successfully expanded
						if (playlist != null)
						{
							Intent result = new Intent();
							result.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaces the unexpanded playlist, so a later ACTION_SAVE writes the
							// expanded one.
							currentPlaylist = playlist; 
							result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(result);
						}		
	
						//	save the playlist
						if (saveAfterExpanding)
						{
							// Runs in the same handler call, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					
					//	something went wrong
					else
					{
						// Reached when resources or the expander were unavailable and no playlist
						// was built.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}		
				}
				else
				{
					// No playlist has been loaded or set, so there is nothing to expand; the error
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
	
			//	ACTION_SAVE -- save the playlist
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its inputs are valid, or replaces it with
				// ERROR_SAVING when they are not.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds, which after an expansion is the expanded
				// playlist.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}
	
	//--------------------------------------------------------------------
    //   onStartCommand
	//--------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand runs on the main thread, so the flag reaches an operation already
				// running on the worker thread instead of waiting behind it in the queue.
				cancelled = true;

				//	cancel any ongoing loading or expanding operation
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
	
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// Asks the service to stop; onDestroy then cancels any loader or expander still
				// pending or running.
				stopSelf();
			}
		}
		
	    // The base class queues every intent, including cancel; onHandleIntent has no branch for
	    // ACTION_CANCEL, so the queued cancel does nothing there.
	    return super.onStartCommand(intent, flags, startId);
	}
}
