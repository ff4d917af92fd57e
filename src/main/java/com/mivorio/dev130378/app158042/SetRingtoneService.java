/*
 * Runs on the IntentService worker thread, one intent at a time, and reads the item, playlist
 * folder and sound type from prefixed extras. setSound picks the target folder and media-store
 * flag column from the type, copies the bytes to a file there, replaces any media-store row for
 * that path and sets the new row as the default for the type. A missing item, a live stream, any
 * false return or a caught exception all end in the ERROR broadcast.
 */
package com.mivorio.dev130378.app158042;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it (an asset of the
 * playlist's folder, or the file at its address) to the shared Ringtones, Notifications or Alarms
 * folder, adds it to the media store and makes it the default. Answers with the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action starts with this prefix, so senders and receivers must
     * build the same strings.
     */
    private static final String PREFIX = "com.mivorio.dev130378.app158042.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the sound becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        // Live streams are never copied and are answered with ERROR.
        if (item != null && !item.type.isLiveStream()) {
            try {
                done = setSound(item, folder, type);
            }
            catch (IOException | SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        // A receiver's filter must list CATEGORY_DEFAULT for this intent to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        // Any other value, TYPE_RINGTONE or an unknown number alike, goes to the Ringtones folder
        // with the IS_RINGTONE flag.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
        }
        // Without mounted shared storage nothing is written and the answer is ERROR.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs also creates missing parent folders; false only when the folder neither exists
        // nor can be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name != null ? name : "sound");
        // An asset is opened from the playlist folder, for example folder "pl1" and uri "bell.mp3"
        // give "pl1/bell.mp3". Both streams close even when the copy fails.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        String path = file.getAbsolutePath();
        // The type comes from the extension, for example "b.mp3" gives "audio/mpeg". An unknown
        // extension gives null, and the value then falls back to "audio/mpeg".
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(column, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any existing row for this path is removed first, so setting the same file again leaves
        // one row for it.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        // Throws SecurityException when the app may not write system settings; onHandleIntent
        // catches it and answers ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }
}
