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

/*
 * Loads, expands and saves playlists in the background.
 */
public class Radio6021_PlaylistManager extends IntentService {
	
	// Local broadcast manager used to send the results to the clients
	private LocalBroadcastManager broadcastManager;
	
	// Status of the current operation, also stored in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Current Playlist object being loaded, expanded, etc.
	private static Playlist currentPlaylist;
	
	// Loader used to read and write the playlist in storage
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Expander used to create Playlist from playlist elements 
	// stored in string-array resources
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Local variable set to true if cancelled, to help distinguish between cancelled
	// operations and failed operations
	private volatile boolean cancelled;
	
	public Radio6021_PlaylistManager() {
		super("Radio6021_PlaylistManager");
	}
	
	// Builds the intent that loads the playlist stored in the given file, whatever its age
	static Intent createLoadIntent(Context context, String filename) {
		// Builds a LOAD intent with a max age of 0, which turns off the staleness check in
		// loadPlaylist(), so a file of any age is accepted.
		Intent intent = new Intent(getActionLoad(), null, context, Radio6021_PlaylistManager.class);
		intent.putExtra(getExtraFilename(), filename);
		intent.putExtra(getExtraMaxDownloadAgeMillis(), 0L);
		return intent;
	}
	
	// Action types used by the intents used both by the service and its clients
	public static String getPrefix() { 
		return "com.mivorio.dev130378.app158042.Radio6021.PlaylistManager."; 
	}
	private static String getActionExpand() { return getPrefix() + "action.EXPAND"; }
	private static String getActionLoad() { return getPrefix() + "action.LOAD"; }
	private static String getActionSave() { return getPrefix() + "action.SAVE"; }
	private static String getActionCancel() { return getPrefix() + "action.CANCEL"; }
	private static String getBroadcastPlaylistExpanded() { return getPrefix() + "broadcast.PLAYLIST_EXPANDED"; }
	private static String getBroadcastPlaylistLoaded() { return getPrefix() + "broadcast.PLAYLIST_LOADED"; }
	private static String getBroadcastPlaylistSaved() { return getPrefix() + "broadcast.PLAYLIST_SAVED"; }
	private static String getBroadcastPlaylistNotLoaded() { return getPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }
	private static String getBroadcastError() { return getPrefix() + "broadcast.ERROR"; }
	
	// Extras used by the intents used both by the service and its clients
	private static String getExtraPlaylistId() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID"; }
	private static String getExtraFilesResId() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID"; }
	private static String getExtraTitlesResId() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID"; }
	private static String getExtraDescriptionsResId() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; }
	private static String getExtraTrackTypesResId() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID"; }
	private static String getExtraSaveAfterExpanding() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; }
	private static String getExtraFilename() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME"; }
	private static String getExtraStatus() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS"; }
	private static String getExtraMaxDownloadAgeMillis() { return "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS"; }
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	// Used by the Activity to read the PlaylistStatus from a central place, i.e. from disk, rather
	// than keeping track of it on each individual call to startService/onHandleIntent()
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Initialize the default value
		PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;
		// Get the SharedPreferences holding the status
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager", Context.MODE_PRIVATE); 
		if (sp != null) {
			// If it has never been written to, then keep the default
			if (sp.contains("STATUS")) {
				// valueOf() accepts only an exact enum constant name, which setStatus() always
				// writes via name().
				currStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
			}
		}
		return currStatus;
	}
	
	// Used by the Activity to determine if the PlaylistManager service is currently expanding
	// the elements into a Playlist object
	static boolean isExpanding(ContextWrapper t) {
		// Reads the status last committed to preferences by any run of the service, not this
		// instance's field.
		return (readStatus(t) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper t) {
		PlaylistStatus status = readStatus(t);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper t) {
		PlaylistStatus status = readStatus(t);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		// To use the LocalBroadcastManager, need to get the instance for the current context
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// When the service is destroyed, make sure to cancel any running operations
	@Override
	public void onDestroy() {
		// If it's loading, but not currently saving
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();   
			}
		}
		super.onDestroy();
	}

	// This runs in the background, so the service doesn't run in the UI thread
	@Override
	protected void onHandleIntent(Intent intent) {
		// If an Intent was passed to it
		if (intent != null) {
			// Get the type of action
			final String action = intent.getAction();
	
			// Based on the action type, run a different operation
			if (getActionLoad().equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Get the filename from which the playlist is read
				String filename = intent.getStringExtra(getExtraFilename());
				// Get the max age from the intent
				long maxAge = intent.getLongExtra(getExtraMaxDownloadAgeMillis(), 86400000L);
				// A missing or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Make sure that nothing was cancelled, since loadPlaylist() doesn't
					// differentiate if it was cancelled versus an error occurred
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getBroadcastPlaylistLoaded());
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Store the current playlist object
							currentPlaylist = playlist;

							// Add extras
							broadcastIntent.putExtra(getExtraFilename(), filename);
							broadcastIntent.putExtra(getExtraPlaylistId(), playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// If not cancelled, then broadcast the reason why
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getBroadcastPlaylistNotLoaded());
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Add extras
						broadcastIntent.putExtra(getExtraStatus(), status.name());
						broadcastIntent.putExtra(getExtraFilename(), filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (getActionExpand().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Get the ID of the playlist from the current one in memory
					final String playlistId = playlist.id;
					// The playlist elements are static, so they are in the local
					// resources (in the IDs below)
					final int filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
					final int titlesResId = intent.getIntExtra(getExtraTitlesResId(), 0);
					final int descriptionsResId = intent.getIntExtra(getExtraDescriptionsResId(), 0);
					final int trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
					// The expanded playlist can be written to a file right after expanding
					final String filename = intent.getStringExtra(getExtraFilename());
					// An empty filename disables saving; a null one passes this test and is then
					// rejected by savePlaylist() as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getExtraSaveAfterExpanding(), false);
					
					Playlist expandedPlaylist = null;
					
					// If cancelled before starting
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// Copy the playlist's settings into the expander
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.link = playlist.link;
									// Expand the elements into a playlist object
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// If it was cancelled while it was expanding
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// If it was successful
						if (expandedPlaylist != null) {
							// Add extra, to send to the broadcast receiver
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getBroadcastPlaylistExpanded());
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the intent is handed on, so receivers see the
							// expanded playlist as current.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(getExtraPlaylistId(), expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so the final status becomes SAVED or
						// ERROR_SAVING rather than EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, null);
				}
			} else if (getActionSave().equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(getExtraFilename()));
			} else if (getActionCancel().equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * IntentService calls this on the main thread before queuing the intent. A CANCEL therefore
	 * takes effect while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				// Cancel right away, rather than waiting for the queued intents
				if (getActionCancel().equals(action)) {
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
		}
		// The CANCEL intent is still queued here and later reaches onHandleIntent(), where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every status change goes through here so that the field and the stored preference stay in
	 * step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// So that between multiple startService() calls, the previous status
		// is refreshed
		status = newStatus;
		// Get the SharedPreferences holding the status
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev130378.app158042.Radio6021.PlaylistManager", Context.MODE_PRIVATE); 
		if (sp != null) {
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null) {
				// Set the status
				spEdit.putString("STATUS", newStatus.name());
				// commit() writes synchronously, so a readStatus() call made right after this sees
				// the new value.
				spEdit.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Create a PlaylistLoader object and write the playlist with it
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getBroadcastPlaylistSaved());
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(getExtraFilename(), filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Create a PlaylistLoader object and read the playlist with it
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Read before load() so that the time spent loading is not counted in the file's
				// age.
				long currTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				// Stop if the loader was cancelled or aborted
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// A cancel returns without a status change, so the status stays LOADING; the
					// caller tells a cancellation apart by checking isCancelled(). A failure sets
					// ERROR_LOADING.
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// Check for the maximum age of the file (if the age is more than the max in the
				// parameter, then it is considered old and needs to be refreshed)
				final long fileAge = currTime - playlistLoader.timestamp;
				// With the default 86,400,000 ms (24 h), a file 25 h old is STALE. A negative age
				// means a modification time in the future and is also STALE. A maxAge of 0 or less
				// skips the check.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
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
	 * Sends the current status, so callers must call setStatus() with the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getBroadcastError());
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(getExtraStatus(), status.name());
		if (filename != null) {
			broadcastIntent.putExtra(getExtraFilename(), filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(getExtraPlaylistId(), playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
