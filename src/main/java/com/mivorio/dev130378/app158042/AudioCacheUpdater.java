package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY as
 * downloaded to PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the file's
 * contents) and saves that file. SAVED carries the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT); ERROR carries KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {

        super("AudioCacheUpdater");

    }

    @Override
    public void onCreate() {

        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null || !"com.mivorio.dev130378.app158042.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;

        String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.PATH");

        Intent reply;
        try {

            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {

                try {

                    map = AudioCacheLoader.readFile(this, fileName);

                }
                catch (FileNotFoundException e) {

                    map = new AudioCacheMap(null);

                }

            }

            map.setDownloaded(key, true);
            map.setFilePath(key, path);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, map);

            reply = new Intent("com.mivorio.dev130378.app158042.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtras(intent);

        }
        catch (IOException | RuntimeException e) {

            e.printStackTrace();
            reply = new Intent("com.mivorio.dev130378.app158042.AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra("com.mivorio.dev130378.app158042.extra.KEY", key);

        }

        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);

    }

}
