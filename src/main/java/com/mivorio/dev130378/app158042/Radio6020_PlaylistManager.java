/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome as a local broadcast. Every step records its progress as a PlaylistStatus,
 * both in a volatile field and in private shared preferences, so other components can query it
 * through the static is... helpers. Loaded or expanded playlists are kept in a static field that
 * getCurrentPlaylist returns. Expanding and saving work on that stored playlist, so a load (or
 * setCurrentPlaylist) must come first. A cancel request flips flags that the worker checks once a
 * step has finished.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app158042.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app158042.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app158042.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio6020_PlaylistManager extends IntentService
{
	private static final String SCHEME = "com.mivorio.dev130378.app158042.Radio6020.PlaylistManager";
	
	public static final String ACTION_BROADCAST_PREFIX = SCHEME;
	
	public static final String ACTION_CANCEL = SCHEME + ".action.CANCEL";
	public static final String ACTION_LOAD = SCHEME + ".action.LOAD";
	public static final String ACTION_EXPAND = SCHEME + ".action.EXPAND";
	public static final String ACTION_SAVE = SCHEME + ".action.SAVE";
	
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + ".broadcast.ERROR";
	
	public static final String EXTRA_PREFIX = "com.mivorio.dev130378.app158042.PlaylistManager";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies only when a load intent carries no
	 * max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Written by setStatus on the worker thread and read by sendError and the NOT_LOADED
	 * broadcast. These fields are volatile because cancel and destroy run on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the static
	 * accessors below.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	public Radio6020_PlaylistManager() {
        super("Radio6020_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		// The max age is 0, so loadPlaylist skips the staleness test and accepts a saved playlist
		// of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio6020_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onDestroy() {
		
		// A loader created by savePlaylist is left alone while SAVING, so a save already under way
		// is not marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			
			loader.state = LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	public static String getActionPrefix() {
		return SCHEME + ".";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Status persists in preferences after the service stops, so these helpers see the last
	 * recorded step even when nothing is running. The stored string goes through valueOf, so it
	 * must be an exact constant name, and an unknown name throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread, so it can reach a load or expand still running in
		// onHandleIntent.
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				// The flag is not cleared anywhere here, so later requests handled by this same
				// instance also see it as set.
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		
		// The cancel intent still goes to the superclass and is queued. Once onHandleIntent gets
		// it, there is nothing left to do.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is written before the filename check, so a missing name goes LOADING
				// then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after loading and wins even if a playlist was read, so a
				// cancelled load never replaces currentPlaylist.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					
				} else if (playlist != null) {
					
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the stored playlist, not from the intent, so without a
				// prior load this branch reports ERROR_EXPANDING with no id.
				Playlist original = currentPlaylist;
				Playlist ps = null;
				
				if (original != null) {
					
					String filename = null;
					boolean saveAfterExpanding = false;
					// Saved up front so the error broadcasts can report the playlist that was
					// being expanded.
					String oldId = original.id;
					
					// Resource ids default to 0 and go straight to getStringArray, so callers must
					// supply all four.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test. The save flag is then read, and
					// savePlaylist rejects the null name with ERROR_SAVING.
					if (!"".equals(filename)) {
						
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String)null, original.id);
						return;
					} else if (original != null) {
						
						Resources res = this.getResources();
						
						if (res != null) {
							expander = new PlaylistExpander(original.id, original.title);
							
							if (expander != null) {
								
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								
								// Carry the original playlist's attributes over to the expanded one
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;
								expander.author = original.author;
								expander.link = original.link;
								
								// The expanded playlist takes the original's id and title from the
								// constructor above, plus one track per entry of the four parallel
								// arrays.
								ps = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked before the result is used, because a cancel from the main thread may
					// arrive while addTracks is running.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError((String)null, oldId);
						
					} else if (ps != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// The audio service is told about the new playlist before any receivers
						// hear of it.
						AudioService.onPlaylistExpanded(ps);
						
						if (ps != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = ps;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, ps.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							// Saving runs on this same worker thread after the expand broadcast,
							// so ACTION_PLAYLIST_SAVED always follows ACTION_PLAYLIST_EXPANDED.
							savePlaylist(ps, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError((String)null, oldId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError((String)null, (String)null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Handled in onStartCommand on the main thread
			}
		}
	}
	
	/**
	 * Null or empty input goes straight to ERROR_SAVING plus an error broadcast. Otherwise the
	 * playlist is written through a PlaylistLoader wrapped around it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces any load loader in the field, so a later cancel or destroy acts on this
			// save loader.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	/**
	 * Returns the playlist only when it loaded, was not cancelled or failed, and is fresh enough.
	 * Each way out leaves a status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) that onHandleIntent
	 * passes on to receivers.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist ps = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				// The clock is read before the load starts, so the time spent reading the file
				// does not count toward the playlist's age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or failed load leaves ps null. A cancel leaves the status unchanged;
				// a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					
					// With maxAge 86,400,000 and a playlist timestamp 90,000,000 ms ago, age
					// exceeds maxAge and the result is STALE with no playlist. A timestamp in the
					// future gives a negative age and is also STALE. A maxAge of 0 or less turns
					// this test off.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ps = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ps);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ps;
	}
	
	/**
	 * The status extra comes from the field, so callers must call setStatus before this. The
	 * filename and id extras are added only when they are not null.
	 */
	private void sendError(String filename, String oldId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (oldId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SCHEME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes the change before returning, so a readStatus right after this sees
				// the new value.
				editor.commit();
			}
		}
	}
}
