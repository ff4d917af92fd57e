/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it. Each step sets a status
 * that is kept in a field and also written to SharedPreferences, so static helpers such as
 * readStatus and isLoading can report progress from other components. Results go out as local
 * broadcasts (loaded, not loaded, expanded, saved, or error), each carrying the file name,
 * playlist id or status name that applies. The latest loaded or expanded playlist sits in a static
 * field that EXPAND and SAVE read, so a LOAD or setLoadedPlaylist must come first. CANCEL is
 * handled in onStartCommand rather than on the worker queue.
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

public class Radio6030_PlaylistManager extends IntentService {

	/**
	 * Only the action and broadcast names use PREFIX; the extras and the preference file spell out
	 * their own strings, so changing PREFIX does not rename them.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app158042.Radio6030.PlaylistManager.";
	
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";	
	
	/**
	 * Shared by setStatus and readStatus; the stored status outlives the service instance, so
	 * after the service stops it still shows the last step that ran.
	 */
	protected static final String PREF_FILE_NAME = "com.mivorio.dev130378.app158042.Radio6030.PlaylistManager";
	protected static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static so it survives between service instances; written on a successful LOAD or EXPAND or
	 * by setLoadedPlaylist, and used as the input for EXPAND and SAVE.
	 */
	private static Playlist s_loadedPlaylist = null;

	/**
	 * Max age 0 means no age check in loadPlaylist, unlike an intent without the extra, which
	 * onHandleIntent gives a one-day limit.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio6030_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
	/**
	 * Returns null on a stale, missing or unreadable file. It also returns null when the loader is
	 * cancelled, and status then stays at whatever the caller set, or fails without an exception,
	 * and status then becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		m_loader = new Playlist.PlaylistLoader();
		if (m_loader != null) {
			try {
				long stleLoadTime;
				long now = System.currentTimeMillis();
				// Read the playlist file; its load time decides below whether it is fresh enough to use.
				m_loader.load(this, fileName);
				if (!m_loader.isCancelled() && !m_loader.isFailed()) {
					stleLoadTime = m_loader.timestamp;
					// With a limit of 86,400,000 ms and a file stamped 25 hours ago, now minus
					// timestamp is 90,000,000, so the result is STALE; a timestamp in the future
					// also counts as stale, and a limit of 0 or less skips the check.
					if ((maxAgeMillis > 0) && (((now - stleLoadTime) < 0) || ((now - stleLoadTime) > maxAgeMillis))) {
						// User wants it to be a certain age or less, and it's too old, so it's got no use to us, at least for now.
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// We have loaded it - that's the main thing right now.
						playlist = m_loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// s_loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (m_loader.isFailed()) {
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
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		s_loadedPlaylist = playlist;
	}

	private android.support.v4.content.LocalBroadcastManager m_broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean m_cancelled;
	private volatile com.mivorio.dev130378.app158042.Playlist.PlaylistLoader m_loader;
	private volatile com.mivorio.dev130378.app158042.Playlist.PlaylistExpander m_expander;
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	public Radio6030_PlaylistManager() {
		super("Radio6030_PlaylistManager");
	}

	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
	 * broadcast; on success the early return keeps the error path below from running.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving goes through a loader that wraps the playlist, and it becomes m_loader, which
			// onDestroy and onStartCommand look at.
			m_loader = new Playlist.PlaylistLoader(playlist);
			if (m_loader == null) {
				return;
			}
			try {
				m_loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent notification = new Intent();
				notification.setAction(Radio6030_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				notification.addCategory(Intent.CATEGORY_DEFAULT);
				notification.putExtra(Radio6030_PlaylistManager.EXTRA_FILENAME, fileName);
				m_broadcastManager.sendBroadcast(notification);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static Playlist getLoadedPlaylist() {
		return s_loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading (here) and saving (isSaving).
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		m_broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		boolean running; 

		// cancel a running load unless a save is in progress
		if (m_status != PlaylistStatus.SAVING) {
			if (m_loader != null) {
				running = (m_loader.isPending() || m_loader.isRunning());
				if (running) {
					m_loader.state = com.mivorio.dev130378.app158042.Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (m_expander != null) {
			running = (m_expander.isPending() || m_expander.isRunning());
			if (running) {
				m_expander.cancel();
			}
		}
				
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String fileName;
		long maxAgeMillis;
		Resources res;
		boolean saveAfterExpanding;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING through the error broadcast, whatever status
					// loadPlaylist had set.
					if (m_cancelled || ((m_loader != null) && m_loader.isCancelled()) || ((m_expander != null) && m_expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent notification = new Intent();
								notification.setAction(Radio6030_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending, so receivers that call getLoadedPlaylist
								// get this playlist.
								s_loadedPlaylist = playlist;
								notification.putExtra(Radio6030_PlaylistManager.EXTRA_FILENAME, fileName);
								notification.putExtra(Radio6030_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								m_broadcastManager.sendBroadcast(notification);
							}
						}
						else {
							Intent notification = new Intent();
							notification.setAction(Radio6030_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so receivers can tell why nothing loaded.
							notification.putExtra(Radio6030_PlaylistManager.EXTRA_STATUS, m_status.name());
							notification.putExtra(Radio6030_PlaylistManager.EXTRA_FILENAME, fileName);
							m_broadcastManager.sendBroadcast(notification);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = s_loadedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns saving off; a null name passes this test and
					// savePlaylist then ends it in ERROR_SAVING.
					saveAfterExpanding = ("".equals(fileName) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (m_cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						playlist = null;
						return;
					}
					else {
						if (playlist != null) {
							res = getResources();
							if (res != null) {
								// The expander starts from the loaded playlist's id and title,
								// copies link, description, author and image URL, adds one track
								// per entry of the four resource arrays, and build yields the
								// playlist that replaces the loaded one.
								m_expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (m_expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									m_expander.link = playlist.link;
									m_expander.description = playlist.description;
									m_expander.author = playlist.author;
									m_expander.imageUrl = playlist.imageUrl;
									playlist = m_expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
								else {
									playlist = null;
								}
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// A cancel that arrives while expanding wins over a built playlist, so the
					// result is dropped and CANCELLED_EXPANDING is reported.
					if ((m_expander != null) && m_expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent notification = new Intent();
							notification.setAction(Radio6030_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							s_loadedPlaylist = playlist;
							notification.putExtra(Radio6030_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							m_broadcastManager.sendBroadcast(notification);
						}
						// The save runs in the same worker call, so the status goes EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING, and the expanded broadcast goes out
						// before the saved one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist has been loaded, so the error carries neither a file name nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The status is set before savePlaylist checks its inputs; with no loaded playlist
				// it ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = s_loadedPlaylist;
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so CANCEL acts at once even while the worker is
		// busy, instead of waiting in the queue behind the current work.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			m_cancelled = true;
			if (m_loader != null)
				m_loader.state = com.mivorio.dev130378.app158042.Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (m_expander != null)
				m_expander.cancel();
			// Stopping the service leads to onDestroy, which cancels a running loader or expander
			// as well.
			stopSelf();
		}
		// The CANCEL intent is still handed to super, so it also reaches onHandleIntent, which
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field serves this instance (broadcastError, onDestroy); commit writes the preference
	 * synchronously, so readStatus called elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus p_status) {
		m_status = p_status;
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, p_status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The status name tells receivers the cause; file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, m_status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		m_broadcastManager.sendBroadcast(intent);
	}

}
