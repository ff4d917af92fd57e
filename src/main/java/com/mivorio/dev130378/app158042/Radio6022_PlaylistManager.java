/*
 * Runs playlist load, expand and save requests one at a time on the worker thread and reports each
 * outcome as a local broadcast. Progress is kept as a status in a field and also in shared
 * preferences, so other components can poll it through the static checks. A load reads a cached
 * file and, if it is recent enough, publishes it as the static current playlist. An expand builds
 * a larger playlist from four string-array resources on top of that current playlist, replaces it
 * and may save it, while a save writes the current playlist to a file. Cancel requests are caught
 * in onStartCommand before the worker queue, and they flag the loader and expander so the running
 * step can stop.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio6022_PlaylistManager extends IntentService {
 private static final String ACTION_LOAD = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.action.LOAD";
 private static final String ACTION_EXPAND = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.action.EXPAND";
 private static final String ACTION_SAVE = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.action.SAVE";
 private static final String ACTION_CANCEL = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.action.CANCEL";

 private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_LOADED";
 private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
 private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
 private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.PLAYLIST_SAVED";
 private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.broadcast.ERROR";

 private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILENAME";
 private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.FILES_RES_ID";
 private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TITLES_RES_ID";
 private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
 private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.TRACK_TYPES_RES_ID";
 private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.MAX_AGE_MILLISECS";
 private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app158042.PlaylistManager.extra.PLAYLIST_ID";
 private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app158042.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
 private static final String EXTRA_STATUS = "com.mivorio.dev130378.app158042.PlaylistManager.extra.STATUS";

 private static final String PREFS_NAME = "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager";

 /**
  * Static, so the playlist outlives each service instance and is shared with callers through the
  * getter and setter; expand and save read it rather than taking a playlist in the intent.
  */
 private static Playlist currentPlaylist = null;

 /**
  * Mirrors the last value written by setStatus, so broadcasts can report it without reading
  * preferences.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Reassigned by each load and save, so it always refers to the most recent operation, which is
  * the one cancellation and onDestroy act on.
  */
 private volatile PlaylistLoader loader;
 private volatile PlaylistExpander expander;
 private volatile boolean cancelled;

 private LocalBroadcastManager broadcastManager;

 public static String getActionPrefix() {
  return "com.mivorio.dev130378.app158042.Radio6022.PlaylistManager.";
 }

 public Radio6022_PlaylistManager() {
  super("Radio6022_PlaylistManager");
 }

 /**
  * A max age of 0 makes loadPlaylist accept a cached file of any age.
  */
 static Intent createLoadIntent(Context context, String filename) {
  Intent intent = new Intent(ACTION_LOAD, null, context, Radio6022_PlaylistManager.class);
  intent.putExtra(EXTRA_FILENAME, filename);
  intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

  return intent;
 }

 static Playlist getCurrentPlaylist() { return currentPlaylist; }
 static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

 /**
  * Reads the status persisted by setStatus, so it works from any context without a running
  * service; with nothing stored it returns UNKNOWN. The stored text is always an enum name written
  * by setStatus, so valueOf can parse it.
  */
 static PlaylistStatus readStatus(ContextWrapper context) {
  PlaylistStatus status = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
  if (prefs != null && prefs.contains("STATUS")) {
   status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
  }

  return status;
 }

 static boolean isExpanding(ContextWrapper context) {
  PlaylistStatus status = readStatus(context);
  return status == PlaylistStatus.EXPANDING;
 }

 static boolean isLoadingOrExpanding(ContextWrapper context) {
  PlaylistStatus status = readStatus(context);
  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
 }

 static boolean isSavingOrExpanding(ContextWrapper context) {
  PlaylistStatus status = readStatus(context);
  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
 }

 /**
  * Writes synchronously with commit, so a readStatus call that follows sees the new value at once.
  */
 private void setStatus(PlaylistStatus newStatus) {
  status = newStatus;

  SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
  if (prefs != null) {
   android.content.SharedPreferences.Editor edit = prefs.edit();
   if (edit != null) {
    edit.putString("STATUS", newStatus.name());
    edit.commit();
   }
  }
 }

 @Override
 public void onCreate() {
  super.onCreate();

  broadcastManager = LocalBroadcastManager.getInstance(this);
 }

 @Override
 public void onDestroy() {
  // While saving, the loader holds the playlist being written, so only a loader busy loading is
  // marked cancelled.
  if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
   loader.state = PlaylistLoader.LoadState.CANCELLED;
  }
  if (expander != null && (expander.isRunning() || expander.isPending())) {
   expander.cancel();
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
    // Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent always
    // supplies 0 instead.
    final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

    if (filename != null && !"".equals(filename)) {
     Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

     // A cancel flag set from onStartCommand during the load wins over any result, so no loaded
     // broadcast follows a cancel.
     if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
      if (playlist != null) {
       if (playlist != null) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
       }
      } else {
       Intent broadcast = new Intent();
       broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       // status holds the reason set during the load: STALE, NOT_FOUND or ERROR_LOADING.
       broadcast.putExtra(EXTRA_STATUS, status.name());
       broadcast.putExtra(EXTRA_FILENAME, filename);
       broadcastManager.sendBroadcast(broadcast);
      }
     } else {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
     }
    } else {
     // An empty or missing filename skips loading entirely.
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
    }
   } else if (ACTION_EXPAND.equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);
    Playlist playlist = currentPlaylist;
    if (playlist != null) {
     String currentPlaylistId = playlist.id;
     final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
     final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
     final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     String filename = intent.getStringExtra(EXTRA_FILENAME);
     // A null filename passes this test, and savePlaylist then rejects it, so the expand succeeds
     // but is followed by an ERROR_SAVING broadcast.
     boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

     Playlist newPlaylist = null;

     // Catches a cancel that arrived before this intent reached the worker thread.
     if (cancelled) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlist.id);
      return;
     } else {
      Resources resources = getResources();
      if (resources != null) {
       expander = new PlaylistExpander(playlist.id, playlist.title);
       if (expander != null) {
        // The resource ids come from intent extras; a missing extra gives 0, which names no
        // resource.
        String[] files = resources.getStringArray(filesId);
        String[] titles = resources.getStringArray(titlesId);
        String[] descriptions = resources.getStringArray(descriptionsId);
        String[] trackTypes = resources.getStringArray(trackTypesId);
        expander.link = playlist.link;
        expander.description = playlist.description;
        expander.imageUrl = playlist.imageUrl;
        expander.author = playlist.author;
        // The four arrays are handed over in parallel, with the fields copied above carrying the
        // old playlist's metadata into the new one.
        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
       }
      }
     }

     // A cancel during addTracks or build is reported as a cancellation even if a playlist was
     // produced.
     if (expander != null && expander.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, currentPlaylistId);
     } else {
      if (newPlaylist != null) {
       setStatus(PlaylistStatus.EXPANDED);

       // Receives the expanded playlist, before currentPlaylist is replaced below.
       AudioService.onPlaylistExpanded(newPlaylist);

       if (newPlaylist != null) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = newPlaylist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
        broadcastManager.sendBroadcast(broadcast);
       }

       if (saveAfterExpanding) {
        savePlaylist(newPlaylist, filename);
       }
      } else {
       setStatus(PlaylistStatus.ERROR_EXPANDING);
       broadcastError(null, currentPlaylistId);
      }
     }
    } else {
     // Expanding needs a playlist already loaded or set; without one nothing is built.
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
   } else if (ACTION_SAVE.equals(action)) {
    // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if it is null or the
    // filename is empty.
    setStatus(PlaylistStatus.SAVING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    savePlaylist(currentPlaylist, filename);
   } else if (ACTION_CANCEL.equals(action)) {
    // cancellation is handled in onStartCommand
   }
  }
 }

 /**
  * Runs on the main thread as each intent arrives, so a cancel takes effect while earlier intents
  * are still being handled. Other actions are passed to the superclass, which queues them for
  * onHandleIntent.
  */
 @Override
 public int onStartCommand(Intent intent, int flags, int startId) {
  if (intent != null) {
   final String action = intent.getAction();
   if (Radio6022_PlaylistManager.ACTION_CANCEL.equals(action)) {
    cancelled = true;
    if (loader != null) {
     loader.state = PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null) {
     expander.cancel();
    }
    // Stops the service once queued work ends; onDestroy then cancels anything still running.
    stopSelf();
   }

  }

  return super.onStartCommand(intent, flags, startId);
 }

 /**
  * Returns the cached playlist only when the loader finished without failing or being cancelled
  * and the file is recent enough. Otherwise it returns null and leaves the reason in status for
  * the not-loaded broadcast.
  */
 private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
  Playlist playlist = null;
  loader = new PlaylistLoader();
  if (loader != null) {
   try {
    // Taken before loading, so the time spent reading does not count toward the file's age.
    long timestamp = System.currentTimeMillis();
    loader.load(this, filename);

    if (!loader.isCancelled() && !loader.isFailed()) {
     // a non-positive max age accepts a cached file of any age
     long age = timestamp - loader.timestamp;
     // A negative age, meaning the file's timestamp is later than now, counts as stale. For
     // example, with the 86400000 ms default an age of 90000000 ms is stale, while 3600000 ms is
     // fresh.
     if (maxAgeMilliSecs <= 0 || !(age < 0 || age > maxAgeMilliSecs)) {
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
     } else {
      setStatus(PlaylistStatus.STALE);
     }
    } else if (loader.isFailed()) {
     // A cancelled load sets no status here, so LOADING remains until onHandleIntent marks it
     // CANCELLED_LOADING.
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
  * Every path ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR after status is
  * set to ERROR_SAVING.
  */
 private void savePlaylist(Playlist playlist, String filename) {
  if (playlist != null && filename != null && !"".equals(filename)) {
   setStatus(PlaylistStatus.SAVING);
   // Replacing the loader means a later cancel targets this save instead of an earlier load.
   loader = new PlaylistLoader(playlist);
   if (loader != null) {
    try {
     loader.save(this, filename);
     setStatus(PlaylistStatus.SAVED);

     Intent broadcast = new Intent();
     broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
     broadcast.putExtra(EXTRA_FILENAME, filename);
     broadcastManager.sendBroadcast(broadcast);
     // Returning here skips the shared error handling below, which a null input, an empty name or
     // an IOException all fall through to.
     return;

    } catch (IOException e) {
     e.printStackTrace();
    }
   }
  }

  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(filename, null);
 }

 /**
  * Sends the current status name along with whichever identifiers are present, so callers must set
  * the failing status first.
  */
 private void broadcastError(final String filename, final String playlistId) {
  Intent broadcast = new Intent();
  broadcast.setAction(BROADCAST_ERROR);
  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
  broadcast.putExtra(EXTRA_STATUS, status.name());
  if (filename != null) {
   broadcast.putExtra(EXTRA_FILENAME, filename);
  }
  if (playlistId != null) {
   broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
  }
  broadcastManager.sendBroadcast(broadcast);
 }
}
