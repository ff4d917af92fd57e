/*
 * Keeps an in-memory table from remote audio URIs to locally cached files and runs downloads,
 * deletions and the saving and loading of that table. It hands the work to other services:
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write a named cache
 * file, and AudioCacheUpdater records a download in a cache file that is not the current one.
 * Their results come back as local broadcasts to four inner receivers. These receivers update the
 * current map, the set of queued URIs and the download counter, and then re-broadcast AudioCache
 * events to the rest of the app. A static table from cache file name to map is shared by all
 * instances; it holds maps for files that were switched away from, and the saver finds the map to
 * write through it. Only one load and one save per file name are tracked at a time, through
 * loadingFileName and savingFileName. The service stays in the foreground while activeDownloads is
 * above zero.
 */
package com.mivorio.dev130378.app158042;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev130378.app158042.AudioCacheMap.FileDeleteListener;
import com.mivorio.dev130378.app158042.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public final methods directly through the binder returned by onBind.
 * Other components drive the same logic by sending action intents to onStartCommand.
 */
public class AudioCacheService extends Service implements Callbacks {

    /**
     * Shared by every instance and kept after one is destroyed. It is null until the first
     * putCacheMap call creates it as a ConcurrentHashMap, so each reader checks it for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;




    // DATA =================================================================================

    private String currentFileName = "";

    /**
     * Name of the cache file whose load is in progress. loadFile refuses a second request for the
     * same name, and loader results for other names are dropped. It is reset to "" in onCreate,
     * when a load finishes, is cancelled or fails, and in onDestroy.
     */
    private String loadingFileName;
    /**
     * Name of the cache file being saved. startSaver will not start a second save of the same
     * name, and the saver receiver acts only on results that carry this name.
     */
    private String savingFileName;
    /**
     * A cache file to load once the current save reports back, whether it was saved, cancelled or
     * failed. loadFile clears it when it starts that load.
     */
    private String pendingLoadFileName = "";

    /**
     * Counts downloads started by enqueueDownload; onQueueDone decrements it. At zero the service
     * saves the map if it changed and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so progress updates keep the title, icon and flags and only change
     * text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs that are queued or downloading. It is null whenever it is empty; isQueued treats null
     * as empty. enqueueDownload returns early for a URI already here, which stops the same URI
     * from being queued twice.
     */
    private Set<String> queuedFiles;


    /**
     * Compared with lastSavedTime by hasUnsavedChanges. It is stamped on every map status change
     * and after each load or merge.
     */
    private long lastChangeTime;
    /**
     * Set to the start time of a confirmed save, not its end time. Example: a save starts at 1000,
     * a change arrives at 1500 and the save is confirmed at 2000. lastSavedTime becomes 1000, so
     * 1500 > 1000 still counts as unsaved.
     */
    private long lastSavedTime;
    /**
     * Recorded by startSaver just before the saver starts.
     */
    private long savingStartTime;

    /**
     * Optional extra listener. mapStatusListener passes each status change on to it when it is not
     * null.
     */
    private ResultListener statusListener;
    /**
     * Assigned in onCreate. Every event here is sent through it, so the events stay inside the
     * app's own process.
     */
    LocalBroadcastManager broadcastManager;


    // feed listener of cache map

    private FileDeleteListener mapDeleteListener = new FileDeleteListener() {

        @Override
        public void onDeleted(String key, String path, boolean success) {

            if (success) broadcastDeleted(key, path);
            else {
                // The message is the localized text with the failed path filled in.
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }

        }
    };

    /**
     * Created before onCreate runs and without a status listener. onCreate replaces it if it is
     * null or the EMPTY sentinel, and attaches mapStatusListener to it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);


    /**
     * Every status change of the attached map passes through here. Stamping lastChangeTime makes
     * hasUnsavedChanges true, so the next saveIfChanged writes the map out.
     */
    private ResultListener mapStatusListener = new ResultListener() {
        @Override
        public void onResult(String key, CacheState item) {

            lastChangeTime = System.currentTimeMillis();

            // broadcast update

            Intent i = new Intent();
            i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum constant name and the URI under the FILE key.
            i.putExtra("com.mivorio.dev130378.app158042.extra.STATUS", item.name());
            i.putExtra("com.mivorio.dev130378.app158042.extra.FILE", key);
            broadcastManager.sendBroadcast(i);

            // pass on the event

            if (statusListener != null) statusListener.onResult(key, item);

        }
    };


    // INTERFACE TO PUBLIC FUNCTIONS ========================================================

    public final boolean isTracked(String fileUri) {

        // After onDestroy sets cacheMap to null, this method and the lookups below return their
        // fallback values instead of failing.
        if (cacheMap != null) {

            // Tells whether the URI has an entry at all. isInCache instead asks whether the entry
            // is marked as cached.
            return cacheMap.contains(fileUri);

        }
        return false;

    }


    public final boolean isInCache(String fileUri) {

        if (cacheMap != null) {

            return cacheMap.isCached(fileUri);

        }
        return false;

    }


    public final String getFilePath(String fileUri) {

        if (cacheMap != null) {

            return cacheMap.getFilePath(fileUri);

        }
        // Returns "" rather than null when there is no map.
        return "";

    }


    public final CacheItem getCacheItem(String fileUri) {

        if (cacheMap != null) {

            return cacheMap.getItem(fileUri);

        }
        // Callers always get an item, never null, even when there is no map.
        return CacheItem.empty();

    }


    public final boolean download(String fromUri) {

        // Plain download: no overwrite, no autoplay and no PendingIntent to notify.
        return enqueueDownload(fromUri, false, false, null);

    }


    /**
     * Returns false when there is no map, the URI is empty, the device is offline or the URI is
     * not cached. Otherwise it returns true, which means deletion was started or was not needed,
     * not that it succeeded. The outcome of an actual delete arrives later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteCacheFile(final String fromUri) {

        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;

        // should only be done when we have a connection

        if (!NetworkState.isConnected()) return false;

        // is the uri listed in cacheMap?

        if (!cacheMap.isCached(fromUri)) return false;

        final String filePath = cacheMap.getFilePath(fromUri);
        // A cached entry with no path has nothing to delete; its state is left unchanged.
        if (filePath == null || filePath.length() <= 0) return true;

        File f = new File(filePath);

        if (f.exists()) {

            // Runs when FileDeleteTask finishes, after deleteCacheFile has already returned true.
            FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {

                @Override
                public void onDeleteFinished(boolean success) {

                    if (success) {

                        // The entry is marked not downloaded and READY, so a later enqueueDownload
                        // fetches the file again.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheState.READY);

                        broadcastDeleted(fromUri, filePath);

                    }
                    else {

                        // report error to activity

                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));

                    }

                }
            };

            // The delete runs through FileDeleteTask with the path as its only argument.
            FileDeleteTask deleteTask = new FileDeleteTask(callback);
            deleteTask.execute(filePath);

        }
        else {

            // marked as downloaded but actually no file

            cacheMap.setDownloaded(fromUri, false);
            // The entry said downloaded but the file is gone. The state is reset at once, and no
            // DELETED broadcast is sent.
            cacheMap.setStatus(fromUri, CacheState.READY);

        }


        return true;

    }

    /**
     * Acts only on entries in QUEUED or DOWNLOADING state. This method changes no local state; the
     * queue, the counter and the CANCELLED status are updated when FileDownloader's CANCELLED
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fromUri) {

        if (cacheMap == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;

        CacheState existing = cacheMap.getState(fromUri);
        if (existing != CacheState.QUEUED && existing != CacheState.DOWNLOADING) return;

        Intent service = new Intent(
                "com.mivorio.dev130378.app158042.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);

        service.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
        service.putExtra("com.mivorio.dev130378.app158042.extra.TIMESTAMP", System.currentTimeMillis());
        // The cache file name goes with the request so the downloader's broadcasts can be matched
        // to the map they belong to.
        service.putExtra("com.mivorio.dev130378.app158042.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(service);

    }

    /**
     * Returns true if the URI is already queued, is already cached with its file present, or was
     * just queued. Returns false for no map, an empty URI or no connection. Example: a cached URI
     * whose file exists and overwrite=false is only set to READY and gets an ALREADY_IN_CACHE
     * broadcast, with no download and no change to activeDownloads. If the file is missing, the
     * method falls through and downloads it again.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before the other guards; isQueued itself returns false for a null URI.
        if (isQueued(fromUri)) return true;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // With overwrite=true this shortcut is skipped, and a download is queued even when the
            // file is present.
            if (!overwrite && cacheMap.isCached(fromUri)) {

                // no overwrite mode: if already downloaded exit now

                String filePath = cacheMap.getFilePath(fromUri);
                File f = new File(filePath);
                if (f.exists()) {

                    // broadcast that we are done

                    cacheMap.setStatus(fromUri, CacheState.READY);

                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
                    i.putExtra("com.mivorio.dev130378.app158042.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(i);

                    return true;

                }

            }

            // we depend on our internet connection, halt on all network ops if not connected

            if (!NetworkState.isConnected()) return false;

            // Setting QUEUED goes through mapStatusListener, so a STATUS_CHANGE broadcast goes out
            // before the download request is sent.
            cacheMap.setStatus(fromUri, CacheState.QUEUED);

            // destination folder exists?

            File cacheDir = new File(cacheMap.getCacheDir());
            // Creates any missing folders; a folder that already exists is left as it is.
            cacheDir.mkdirs();

            // set path and status information in cache map

            String unversioned = cacheMap.createFilePath(fromUri);
            // The path is stored first and read back from the map below, so the downloader gets
            // the same value the map holds.
            cacheMap.setFilePath(fromUri, unversioned);

            // enqueue download task

            Intent service = new Intent(this, FileDownloader.class);
            service.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
            service.putExtra("com.mivorio.dev130378.app158042.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            service.putExtra("com.mivorio.dev130378.app158042.extra.ACCEPT_HEADER", "audio/*");
            service.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", autoplay);
            service.putExtra("com.mivorio.dev130378.app158042.extra.AUDIO_CACHE_FILENAME", currentFileName);
            service.putExtra("com.mivorio.dev130378.app158042.extra.TIMESTAMP", System.currentTimeMillis());

            // in case of autoplay, we need to know which PendingIntent to send the broadcast

            if (autoplayIntent != null) service.putExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT", autoplayIntent);

            // never overwrite an existing file

            service.putExtra("com.mivorio.dev130378.app158042.extra.OVERWRITE", false);

            // reject text/html responses

            ArrayList<String> unacceptable = new ArrayList<>();
            // Responses of this type are listed as unacceptable to the downloader.
            unacceptable.add("text/html");

            service.putStringArrayListExtra("com.mivorio.dev130378.app158042.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            // make sure we appear in the foreground

            Notification note = getNotificationBuilder().setContentText("").build();
            // Every queued download re-posts the same notification id that the PROGRESS handler updates, so
            // progress replaces this note. On Android 8.0 and later the "audio_cache" channel from
            // onCreate must already exist.
            startForeground(R.id.audio_download_notification, note);

            // Each call that reaches this point is matched by one onQueueDone call from a receiver
            // when the download ends in success, cancellation or error.
            activeDownloads++;

            // queue download

            startService(service);
            // The URI is marked queued only after the request is sent; the guard at the top then
            // short-circuits repeat calls.
            addQueued(fromUri);

            return true;

        }

        return false;

    }


    /**
     * Built on first use on the "audio_cache" channel. Ongoing keeps it from being swiped away,
     * and only-alert-once keeps progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }

        return notificationBuilder;

    }


    /**
     * Does nothing when there is no map.
     */
    public final void setItemDownloaded(String fromUri, boolean downloaded) {

        if (cacheMap != null) cacheMap.setDownloaded(fromUri, downloaded);

    }


    /**
     * Goes through the map, so a change here also reaches mapStatusListener.
     */
    public final void setItemStatus(String fromUri, CacheState status) {

        if (cacheMap != null) cacheMap.setStatus(fromUri, status);

    }


    public final void updateProgress(String fromUri, int progress) {

        // Stores progress in the map only; the notification is updated by the PROGRESS broadcast
        // handler.
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);

    }


    /**
     * Saves the current map under currentFileName, but only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {

            long ts = System.currentTimeMillis();
            // startSaver ignores an empty currentFileName, so nothing is saved before a cache file
            // has been chosen.
            startSaver(currentFileName, cacheMap);

        }

    }


    /**
     * Precondition: fileName is not null. It asks the loader to read fileName in merge mode, and
     * the loader receiver then calls mergeAndDelete on LOADED. Nothing is sent for the current
     * file or for a file already marked as not found.
     */
    public final void loadAndMerge(String fileName) {

        if (fileName.length() > 0) {

            // someone wants to load and merge a file into the current map

            boolean alreadyNotFound = false;
            if (fileName.length() > 0) {

                // check if we already tried and failed to open it before

                SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                // The flag key is the prefix plus the name, so a file named cache.dat is looked up
                // as "notfound_cache.dat".
                if (sp != null) alreadyNotFound = sp.getBoolean("notfound_" + fileName, false);

            }

            // The current file is skipped because mergeAndDelete would delete the file it reads
            // from.
            if (!alreadyNotFound && !fileName.equals(currentFileName)) {

                // not the current file, just prepare it to merge and delete (can't delete the current file)

                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.mivorio.dev130378.app158042.extra.FILENAME", fileName);
                service.putExtra("com.mivorio.dev130378.app158042.extra.MERGE_AND_DELETE", true);
                startService(service);

            }

        }

    }


    /**
     * Stores a persistent "notfound_" flag that makes loadAndMerge skip this name from then on.
     * apply() writes it in the background. Nothing here ever clears the flag.
     */
    private static void markNotFound(Context context, String fileName) {

        // marks an audiocache file that could not be opened for loading as "do not try again"

        if (fileName != null && fileName.length() > 0) {

            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {

                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();

                }

            }

        }

    }


    /**
     * Precondition: newFileName is not null. Switching to the current name does nothing. With no
     * current name, the existing unnamed map is merged into the new file's map if one is
     * registered. Otherwise the current map is registered under its own name and saved, and then
     * the switch happens without merging.
     */
    public final void switchCacheFile(String newFileName) {

        if (newFileName.length() > 0) {

            if (cacheMap != null) {

                // no need to do anything if it's already the current file

                if (newFileName.equals(currentFileName)) return;

                // save the current file before switching

                boolean exists = (currentFileName != null && currentFileName.length() > 0);
                if (!exists) {

                    // initially no previous file was set. Let's set the content of this empty cacheMap
                    // to the requested newFileName

                    setCurrentFile(newFileName, true);
                    return;

                }
                else {

                    // there is another (non-empty) file we're currently attached to

                    putCacheMap(currentFileName, cacheMap);
                    // This save runs while setCurrentFile below may start a load for the new file.
                    saveCache(currentFileName);

                }

            }
            // Also reached when cacheMap is null, in which case nothing is saved first.
            setCurrentFile(newFileName, false);

        }

    }


    // HELPERS =================================================================================

    public static void putCacheMap(String fileName, AudioCacheMap map) {

        if (fileName != null && fileName.length() > 0) {

            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {

                if (map != null) cacheMaps.put(fileName, map);
                else cacheMaps.remove(fileName);

            }

        }

    }


    /**
     * Returns null for an empty name, before any map has been registered, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {

            return cacheMaps.get(fileName);

        }
        return null;

    }


    /**
     * If a map is registered under fileName, it is adopted with this service's listeners and, if
     * asked, the previous map is merged into it. Otherwise a new empty map is registered and a
     * load is started; its result arrives through AudioCacheLoaderReceiver, which calls this
     * method again with merging on.
     */
    private void setCurrentFile(String fileName, boolean mergeBeforeSwitching) {

        // we need to set the current file.
        // we may have loaded this to start the app
        // normally we'd having previously saved it to the map, so search for it there

        AudioCacheMap existing = getCacheMap(fileName);
        if (existing == null) {

            // not in map, create a new map and attach it

            cacheMap = new AudioCacheMap(mapDeleteListener);
            // The constructor only takes the delete listener, so the status listener is attached
            // separately.
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(fileName, cacheMap);

            // load data from file

            loadFile(fileName);

        }

        else {

            // already cached, so just pick it as the new map

            existing.deleteListener = mapDeleteListener;
            // Listeners are attached again because a map from the shared table may have had them
            // cleared by onDestroy.
            existing.statusListener = mapStatusListener;

            // Merging is skipped when the registered map is the current object, since it would
            // merge into itself.
            if (mergeBeforeSwitching && cacheMap != null && existing != cacheMap) {

                // it was in the cache map, but we want the previous map merged into this one

                existing.mergeFrom(cacheMap);

            }

            cacheMap = existing;

        }

        // set the new currently active file

        currentFileName = fileName;

    }


    /**
     * Both times start at zero, so this is false until the first change.
     */
    private boolean hasUnsavedChanges() {

        return lastChangeTime > lastSavedTime;

    }


    private void saveCache(String fileName) {

        // Always writes the current map, whatever name is passed. A SAVE_CACHE with an explicit
        // file name stores the current map under that name.
        startSaver(fileName, cacheMap);

    }


    /**
     * Returns true only when a map is registered under fileName. That map replaces the current one
     * after the current entries are merged into it, and is registered under the current name. The
     * source file is then deleted in the background, flagged as not found and removed from the
     * shared table.
     */
    private boolean mergeAndDelete(String fileName) {

        // adopt the in-memory map loaded for fileName (not the current file),
        // merge the current map into it and delete the file

        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

            AudioCacheMap map = getCacheMap(fileName);
            if (map != null) {

                if (map != null) {

                    map.deleteListener = mapDeleteListener;
                    map.statusListener = mapStatusListener;

                    if (map != cacheMap && cacheMap != null) {

                        // Entries of the previous current map are merged into the loaded map,
                        // which becomes the current map below.
                        map.mergeFrom(cacheMap);

                    }

                    // attach new map as cacheMap

                    cacheMap = map;

                    // update hash to point to correct map

                    putCacheMap(currentFileName, cacheMap);

                }

                // actually delete the file and update information

                File f = getFileStreamPath(fileName);
                // The path is resolved in the app's private files folder, which is where
                // getFileStreamPath looks.
                String fullPath = f.getAbsolutePath();
                if (f.exists()) {

                    // delete async

                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        // The result of this background delete is ignored.
                        @Override
                        public void onDeleteFinished(boolean success) {
                        }

                    }).execute(fullPath);


                }

                // The flag is set even when no file existed, so loadAndMerge will not ask for this
                // name again.
                markNotFound(this, fileName);

                // we no longer point to this map from ANY state, so simply remove it

                putCacheMap(fileName, null);
                return true;

            }

        }

        return false;

    }


    /**
     * A repeated request for the name already loading is ignored. loadingFileName is set before
     * the loader starts so that its result can be matched. A request for a different name replaces
     * it, and the loader receiver then drops errors and cancellations for the older name.
     */
    final void loadFile(String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra("com.mivorio.dev130378.app158042.extra.FILENAME", fileName);
            loadingFileName = fileName;

            startService(service);

            // A pending request that this call fulfils is cleared so the saver receiver does not
            // load it a second time.
            if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";

        }

    }

    /**
     * Does nothing for an empty name or a null map. The map is placed in the shared table under
     * fileName, because the intent carries only the name. A save of a different name while one is
     * running replaces savingFileName, so results for the earlier name are then dropped.
     */
    private void startSaver(String fileName, AudioCacheMap map) {

        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;

        // don't start another saver on the same file

        if (!fileName.equals(savingFileName)) {

            Intent service = new Intent(this, AudioCacheSaver.class);

            // pass the CacheMap to be save by reference through the hash

            putCacheMap(fileName, map);
            service.putExtra("com.mivorio.dev130378.app158042.extra.FILENAME", fileName);

            // save working filename

            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            // Started as a foreground service through ContextCompat.
            ContextCompat.startForegroundService(this, service);

        }

    }

    /**
     * Does nothing unless the cache file name, URI and path are all non-empty. Used for downloads
     * that belong to a cache file other than the current one.
     */
    private void startUpdater(String fileName, String fromUri, String toPath, Intent fromDownload) {

        // update audio cache at filename

        if (fileName == null || fileName.isEmpty()) return;
        if (fromUri == null || fromUri.isEmpty()) return;
        if (toPath == null || toPath.isEmpty()) return;

        Intent service = new Intent(
                "com.mivorio.dev130378.app158042.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);

        // forward all values passed from the download intent

        if (fromDownload != null) {

            Bundle extras = fromDownload.getExtras();
            // Every extra of the download broadcast is copied, including AUTOPLAY and
            // AUTOPLAY_INTENT, which AudioCacheUpdaterReceiver reads back from the SAVED result.
            service.putExtras(extras);

        }

        // These three keys are written after the copy, so their values win over any copied extras
        // with the same keys.
        service.putExtra("com.mivorio.dev130378.app158042.extra.AUDIO_CACHE_FILENAME", fileName);
        service.putExtra("com.mivorio.dev130378.app158042.extra.KEY", fromUri);
        service.putExtra("com.mivorio.dev130378.app158042.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, service);

    }


    /**
     * Reports a finished delete with the URI and the path that was removed.
     */
    final void broadcastDeleted(String fromUri, String toPath) {

        // notify we deleted a download

        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev130378.app158042.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);

    }


    /**
     * Reports a finished download with the URI and its local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {

        // notify we downloaded the file to path

        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev130378.app158042.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);

    }


    /**
     * Reports that a cache file was loaded or merged.
     */
    final void broadcastLoaded(String fileName) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app158042.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);

    }


    /**
     * Shared by cancelled loads and cancelled saves; only the file name is sent.
     */
    final void broadcastCancelled(String fileName) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app158042.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);

    }


    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app158042.extra.FILE", "");
        broadcastManager.sendBroadcast(i);

    }


    /**
     * An error tied to one URI, with a message for display.
     */
    final void broadcastErrorFor(String fileUri, String errorMessage) {

        Intent i = new Intent();
        i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.mivorio.dev130378.app158042.extra.FILE", fileUri);
        broadcastManager.sendBroadcast(i);

    }


    /**
     * The set is created on first use and, being a Set, keeps each URI only once.
     */
    private void addQueued(String fromUri) {

        // stores the fact that fromUri is queued

        if (queuedFiles == null) queuedFiles = new ArraySet<>();
        queuedFiles.add(fromUri);

    }


    private void removeQueued(String fromUri) {

        // removes the downloaded/cancelled uri

        if (queuedFiles != null) {

            queuedFiles.remove(fromUri);
            // An empty set is dropped to null; addQueued recreates it when needed.
            if (queuedFiles.isEmpty()) queuedFiles = null;

        }

    }


    /**
     * False for a null URI or an empty queue.
     */
    final boolean isQueued(String fromUri) {

        // checks if this uri is in our download queue

        return (queuedFiles != null && (fromUri != null) && (queuedFiles.contains(fromUri)));

    }


    /**
     * Called when a queued download succeeds, is cancelled or fails. Example: two enqueued
     * downloads make the count 2. The first to finish brings it to 1 and nothing else happens. The
     * second brings it to 0, which saves if changed and calls stopForeground(true), removing the
     * notification. Extra calls are clamped so the count never stays below 0.
     */
    private void onQueueDone() {


        // called when a queued download has finished, been cancelled or failed

        activeDownloads--;
        if (activeDownloads <= 0) {

            activeDownloads = 0;
            saveIfChanged();


            stopForeground(true);

        }

    }


    /**
     * Returns "" for null. "/a/b/song.mp3" becomes "song.mp3", "C:\a\b.mp3" becomes "b.mp3", and a
     * path with no separator is returned unchanged. Backslashes are searched only when no slash is
     * found.
     */
    private static String fileNameOf(String path) {

        // removes whatever's before the file-named part

        if (path == null) return "";

        int pos = path.lastIndexOf('/');
        if (pos < 0) pos = path.lastIndexOf('\\');
        if (pos >= 0) path = path.substring(pos + 1);
        return path;

    }



    // INTERFACE =====================================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Precondition: the intent and its action are non-null; the action is compared without a
        // null check.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev130378.app158042.AudioCache.action.START")) {

            // just starting the service: do nothing

        }

        else if (action.equals("com.mivorio.dev130378.app158042.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
            // Falls back to the current file. If both names are empty, startSaver returns without
            // saving.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null &&
                    currentFileName.length() > 0) fileName = currentFileName;

            // check if we have been told to save only if map has changed

            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is true, the save is skipped unless a change is newer than the
            // last confirmed save.
            if (!onlyIfChanged || hasUnsavedChanges()) {

                saveCache(fileName);

            }

        }

        else if (action.equals("com.mivorio.dev130378.app158042.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null &&
                    currentFileName.length() > 0) fileName = currentFileName;

            // An empty name is ignored by loadFile.
            loadFile(fileName);

        }

        else if (action.equals("com.mivorio.dev130378.app158042.AudioCache.action.SET_ITEM")) {

            // only SetItem things

        }

        else if (action.equals("com.mivorio.dev130378.app158042.AudioCache.action.DOWNLOAD")) {

            // set item in cache map and enqueue it for download

            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped; callers learn the outcome only from broadcasts.
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);

        }

        else if (action.equals("com.mivorio.dev130378.app158042.AudioCache.action.DELETE")) {

            // delete given file

            String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
            // The result is dropped here too.
            deleteCacheFile(fromUri);

        }

        // don't restart after closing

        return START_NOT_STICKY;

    }


    @Override
    public void onCreate() {

        super.onCreate(); // required for service

        // prepare broadcasting/direct interaction class

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // status notification for downloads

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // on Android 8.0 (API level 26) we create a notification channel for the status downloads

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel aChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // set channel options

            aChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            aChannel.setShowBadge(false);
            aChannel.enableLights(false);
            aChannel.enableVibration(false);

            // register the channel

            notificationManager.createNotificationChannel(aChannel);

        }

        // make sure we have a usable cache map

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {

            cacheMap = new AudioCacheMap(mapDeleteListener);

        }

        // Attached here because the map from the field initializer was created without a status
        // listener.
        cacheMap.statusListener = mapStatusListener;

        // prepare listener for file downloader stuff

        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app158042.FileDownloader.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT so broadcasts that add that category, as the ones
            // here do, still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);

        }

        // prepare listener for cache saving stuff

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app158042.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                broadcastManager.registerReceiver(saverReceiver, filter);

                // No save is in progress when the service starts, so any saver result for an older
                // name is dropped.
                savingFileName = "";

            }


        }

        // prepare listener for cache loading stuff

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Likewise no load is in progress at start.
                loadingFileName = "";

            }

        }

        // prepare listener for cache updater

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app158042.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app158042.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app158042.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);

        }

    }


    /**
     * Receivers are unregistered first, so the save started below reports back to no receiver of
     * this instance. lastSavedTime is not updated by that save.
     */
    @Override
    public void onDestroy() {


        if (downloaderReceiver != null) {

            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;

        }

        if (saverReceiver != null) {

            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";

        }

        if (loaderReceiver != null) {

            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";

        }

        if (updaterReceiver != null) {

            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;

        }

        // The save is started before cacheMap is cleared because startSaver needs the map. It
        // stores the map in the static table, which outlives this instance.
        saveIfChanged();

        // detach our listeners from the map

        if (cacheMap != null) {

            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;

        }



        // From here on, the public lookups return their fallback values.
        cacheMap = null;


        super.onDestroy();

    }


    @Override
    public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind when a client binds again.
        return true;

    }


    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }


    /**
     * A new binder that wraps this instance is created for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {

        // tie our interface AudioCacheService to onBind() retriever, so caller can use the service "methods" directly

        ServiceBinder<AudioCacheService> binder = new ServiceBinder<>(this);




        return binder;

    }




    // RECEIVER ==========================================================================

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {


        /**
         * Handles the results of AudioCacheUpdater, which records downloads in a cache file other
         * than the current one. Each of the three outcomes removes a queued URI and calls
         * onQueueDone, so foreground state and the counter stay in step with
         * FileDownloaderReceiver.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // file after download has been processed

                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    String toPath = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                    // Autoplay for downloads of another cache file fires here, because
                    // FileDownloaderReceiver fires it only for the current map. A PendingIntent
                    // that was cancelled is ignored.
                    if (autoplay) {

                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try { autoPlayIntent.send(); }
                            catch (PendingIntent.CanceledException ignored) {}
                        }

                    }

                    // if it was queued, unqueue it as well

                    if (isQueued(fromUri)) {

                        removeQueued(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onQueueDone();

                    }
                    else broadcastDownloaded(fromUri, toPath);

                }

            }
            else if ("com.mivorio.dev130378.app158042.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // cache update was cancelled.
                // if it was still queued, we need to unlock the queueing mechanism

                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.KEY");

                // A cancelled update ends the queued download so the counter can reach zero.
                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {

                    removeQueued(fromUri);
                    onQueueDone();

                }

            }
            else if ("com.mivorio.dev130378.app158042.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // some kind of error. we need to update the queueing state and exit

                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.KEY");

                if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {

                    removeQueued(fromUri);
                    onQueueDone();

                }

            }

        }
    }


    /**
     * Handles AudioCacheLoader results in two modes. In plain load mode, only the current file's
     * results count. In merge mode, a loaded file is merged into the current map and then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        // "merge to current map and delete file" mode

                        if (mergeAndDelete(fileName)) {

                            // mark the map as changed

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                        }

                    }
                    else {

                        // load mode only

                        if (fileName.equals(currentFileName)) {

                            // we are loading the expected file

                            setCurrentFile(fileName, true);

                            if (fileName.equals(pendingLoadFileName)) pendingLoadFileName = "";

                            // mark the map as changed

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                            loadingFileName = "";

                        }

                    }

                }

            }
            else if ("com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
                // Only the load being tracked is reported as cancelled.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";

                }

            }
            else if ("com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // in merge mode the file is remembered as missing,
                // otherwise a missing file being loaded is reported as an error

                String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {

                    // A missing merge source is flagged so loadAndMerge does not ask for it again;
                    // nothing is broadcast.
                    markNotFound(AudioCacheService.this, fileName);

                }
                else {

                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        loadingFileName = "";

                    }

                }

            }
            else if ("com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped; only the tracked plain load is reported.
                if (!mergeAndDelete) {

                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        loadingFileName = "";

                    }

                }

            }

        }

    }

    
    /**
     * Handles AudioCacheSaver results. Only the save tracked in savingFileName is acted on. Every
     * outcome clears savingFileName and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app158042.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Example: a save started at 1000 confirms and sets lastSavedTime to 1000. A
                    // change stamped at 1500 during the save still reads as unsaved.
                    lastSavedTime = savingStartTime;


                    Intent i = new Intent();
                    i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mivorio.dev130378.app158042.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(i);
                    savingFileName = "";

                    // saved. now see if we have another action pending

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {

                        // loadFile also clears pendingLoadFileName when it matches; clearing it
                        // again here covers the case where loadFile skipped the request because
                        // the same name was already loading.
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";

                    }

                }

            }
            else if ("com.mivorio.dev130378.app158042.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // The cancellation is re-broadcast with the file name, the same event used for
                    // cancelled loads.
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // see if we have a load pending

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {

                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";

                    }
                }

            }
            else if ("com.mivorio.dev130378.app158042.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Saver failures become a generic error with no URI or message.
                    broadcastError();
                    savingFileName = "";

                    // see if we have a load pending

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {

                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";

                    }

                }

            }

        }

    }


    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME holds the cache file that was
     * current when the download was queued. Events are applied to the current map when that name
     * matches or when the current map already has the URI. A finished download for another cache
     * file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // global or local queue handling


            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCacheMap = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));
            if ("com.mivorio.dev130378.app158042.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Downloads started by other code paths are tracked too, as long as the
                    // current map knows the URI.
                    if (isCurrentCacheMap || cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.TO_PATH");

                        // status downloading

                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

                        // queue while downloading

                        addQueued(fromUri);

                        // forward this at least locally in case something else is watching for updates

                        Intent i = new Intent();
                        i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.mivorio.dev130378.app158042.extra.FROM_URI", fromUri);
                        i.putExtra("com.mivorio.dev130378.app158042.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(i);

                    }

                }

            }

            if ("com.mivorio.dev130378.app158042.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // whatever we were downloading has finished

                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // A URI from another cache file that is also in the current map is marked
                    // downloaded here and is still passed to the updater below.
                    if (isCurrentCacheMap || cacheMap.contains(fromUri)) {

                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY", false);
                        // Autoplay fires here only for the current map; for other cache files
                        // AudioCacheUpdaterReceiver fires it after the update.
                        if (autoplay && isCurrentCacheMap) {

                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app158042.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try { autoPlayIntent.send(); }
                                catch (PendingIntent.CanceledException ignored) {}
                            }

                        }

                        // we got downloaded:
                        // if it was queued, we got put in the queue above as downloading and now we can be unqueued

                        boolean wasQueued = (isCurrentCacheMap || isQueued(fromUri));
                        removeQueued(fromUri);
                        // For other cache files, DOWNLOADED is broadcast later by
                        // AudioCacheUpdaterReceiver.
                        if (isCurrentCacheMap) broadcastDownloaded(fromUri, toPath);
                        if (wasQueued) onQueueDone();

                    }

                    if (!isCurrentCacheMap) {

                        // let the updater record the download in the other cache file

                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.TO_PATH");
                        // The whole download intent goes along so its autoplay extras reach the
                        // updater's result.
                        startUpdater(audioCacheFileName, fromUri, toPath, intent);
                    }

                }

            }
            else if ("com.mivorio.dev130378.app158042.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // Progress changes only the notification; the map's progress is left
                    // untouched.
                    if (isCurrentCacheMap || cacheMap.contains(fromUri)) {

                        // downloading progress from FileDownloader

                        long downloadedBytes = intent.getLongExtra("com.mivorio.dev130378.app158042.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev130378.app158042.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.TO_PATH");
                        String displayText = "";
                        if (toPath != null) displayText = fileNameOf(toPath);

                        // setProgress takes ints, so both byte counts are cast from long. The same
                        // notification id as the foreground note is reused, so this update
                        // replaces it.
                        Notification note = getNotificationBuilder().setContentText(displayText).setProgress((int) totalBytes, (int) downloadedBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, note);

                    }

                }

               // progress is a pure local activity, only update the notification

                return;

            }
            else if ("com.mivorio.dev130378.app158042.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCacheMap || cacheMap.contains(fromUri)) {

                        // The status change is broadcast as STATUS_CHANGE through
                        // mapStatusListener.
                        cacheMap.setStatus(fromUri, CacheState.CANCELLED);

                        // As with DOWNLOADED, the current map always counts as queued here.
                        if (isCurrentCacheMap || isQueued(fromUri)) {

                            removeQueued(fromUri);
                            onQueueDone();

                        }

                    }

                }

            }
            else if ("com.mivorio.dev130378.app158042.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCacheMap || cacheMap.contains(fromUri)) {

                        // note the error and broadcast that there was an activity

                        cacheMap.setStatus(fromUri, CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE");
                        // A non-empty message produces an error tied to this URI; otherwise a
                        // generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev130378.app158042.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The error message is sent under the ERROR_MESSAGE key and the uri under FILE.
                            i.putExtra("com.mivorio.dev130378.app158042.extra.ERROR_MESSAGE", errorMessage);
                            i.putExtra("com.mivorio.dev130378.app158042.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(i);

                        }
                        else {

                            // just tell the world on its own

                            broadcastError();

                        }

                        // unlock queued file

                        if (isCurrentCacheMap || isQueued(fromUri)) {

                            removeQueued(fromUri);
                            onQueueDone();

                        }

                    }

                }

            }

        }

    }

}
