/*
 * Starts SetRingtoneService with the extras the radio screens use and waits for its single
 * broadcast answer, RINGTONE_SET or ERROR, on LocalBroadcastManager. A ContentProvider registered
 * under the media store's authority records what the service inserts. The test can then check the
 * copied file's path, title and ringtone flag, and that the id of that insert became the default
 * ringtone. A remote file is expected to succeed and a live stream to be refused.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's action and extra names; the receiver strips it from the answer.
     */
    private static final String P = "com.mivorio.dev130378.app158042.SetRingtoneService.";

    /** The device's media store, reduced to what the service asks of it: inserts are kept, deletes match nothing. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so inserts from every instance land in one list; the test reads its first entry.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids count up from 1, so the first insert yields id 1, the id checked as the default
            // ringtone.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Reports that no earlier row matched.
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Never consulted by the test, so it returns no cursor.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Starts the service with the intent the radio screens build and returns its answer. */
    private static String setRingtone(AudioItem item) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix after the prefix, e.g. "RINGTONE_SET".
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);

        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "Radio6019/radio_playlist_158042_130378_6019");
        intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The answer can arrive after startCommand returns, hence the polling loop: up to 200
        // tries 50 ms apart (about 10 s).
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 200 && answers.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one answer per request.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    private static AudioItem item(String uri, AudioItem.TrackType type) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Stub Track";
        item.type = type;
        return item;
    }

    @Test
    public void aRemoteFileBecomesTheRingtoneAndALiveStreamIsRefused() throws Exception {
        // Mounted external storage, so the service can write to the public ringtones directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        StubServer server = StubServer.start();
        try {
            assertEquals("RINGTONE_SET", setRingtone(item("http://localhost:18090/track.mp3", AudioItem.TrackType.FILE)));
            // The copy is expected under the last path segment of the URL.
            File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track.mp3");
            assertTrue(copy.length() > 0);
            ContentValues values = MediaStoreStandIn.inserted.get(0);
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Stub Track", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertTrue(values.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
            assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE).getLastPathSegment());

            // A live stream is answered with ERROR.
            assertEquals("ERROR", setRingtone(item("http://localhost:18090/stream", AudioItem.TrackType.STREAM)));
        } finally {
            server.stop();
        }
    }
}
