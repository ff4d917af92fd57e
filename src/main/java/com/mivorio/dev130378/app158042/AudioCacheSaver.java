/*
 * Saves a registered audio cache map to a file in the app's files folder from a foreground
 * service, then reports the outcome through a local broadcast. onHandleIntent looks up the map by
 * the FILENAME extra and hands it to writeFile. It picks SAVED only when both the write and the
 * rename succeed; a missing map or any IOException or RuntimeException leaves ERROR. writeFile is
 * static, so other code can save a map the same way without starting this service.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file of the app's files
 * folder, then broadcasts SAVED or ERROR with the FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {

        super("AudioCacheSaver");

    }

    @Override
    public void onCreate() {

        super.onCreate();
        // The service runs in the foreground from creation, before any intent is handled, with a
        // bare download-done icon on the audio_cache channel.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);

        // ERROR is the default, so a file name with no registered map is reported as a failure and
        // the file is left untouched.
        String action = "com.mivorio.dev130378.app158042.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {

            try {

                writeFile(this, fileName, map);
                action = "com.mivorio.dev130378.app158042.AudioCacheSaver.broadcast.SAVED";

            }
            catch (IOException | RuntimeException e) {

                e.printStackTrace();

            }

        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev130378.app158042.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);

    }

    /**
     * Writes to a temporary file first, so a failed write keeps the previous file.
     */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {

        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {

            map.writeTo(out);

        }
        finally {

            out.close();

        }
        // Until the rename succeeds, the target file still holds its old contents. On failure the
        // temp file is removed so no stale .tmp file stays behind.
        if (!temp.renameTo(file)) {

            temp.delete();
            throw new IOException("Unable to write " + file.getPath());

        }

    }

}
