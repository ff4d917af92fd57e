package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a saved audio cache file into a new map and registers it with AudioCacheService under
 * the file name before it broadcasts LOADED. FILENAME and MERGE_AND_DELETE are echoed in every
 * reply.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        String fileName = intent.getStringExtra("com.mivorio.dev130378.app158042.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev130378.app158042.extra.MERGE_AND_DELETE", false);

        String action;
        try {

            AudioCacheService.putCacheMap(fileName, readFile(this, fileName));
            action = "com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.LOADED";

        }
        catch (FileNotFoundException e) {

            action = "com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

        }
        catch (IOException | RuntimeException e) {

            e.printStackTrace();
            action = "com.mivorio.dev130378.app158042.AudioCacheLoader.broadcast.ERROR";

        }

        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev130378.app158042.extra.FILENAME", fileName);
        reply.putExtra("com.mivorio.dev130378.app158042.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);

    }

    /**
     * Reads a cache file of the app's files folder; a missing one throws FileNotFoundException.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {

        InputStream in = context.openFileInput(fileName);
        try {

            return AudioCacheMap.readFrom(in);

        }
        finally {

            in.close();

        }

    }

}
