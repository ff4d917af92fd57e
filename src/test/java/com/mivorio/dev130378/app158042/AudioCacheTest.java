/*
 * Robolectric tests drive AudioCacheService by calling onStartCommand directly, take the service
 * it started and run that intent service's onHandleIntent by reflection. Downloads, saves, loads
 * and deletes therefore finish on the test thread, fetching from a local StubServer. A receiver
 * records each FileDownloader broadcast and the cache's DELETED broadcast, and actions() reduces
 * them to their last name segment. The tests assert the order of those names, the cache state,
 * where the file lands and that the service has left the foreground.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action and extra used below.
     */
    private static final String P = "com.mivorio.dev130378.app158042.";
    /**
     * The /track.mp3 and /page.html paths in the tests are fetched from this server.
     */
    private static final String URL = "http://localhost:" + StubServer.PORT;

    private StubServer server;
    private AudioCacheService cache;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A server is started for each test and stopped in tearDown. JUnit builds a new instance
        // for each test, so the broadcasts list starts empty.
        server = StubServer.start();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" }) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are queued to the main looper and reach this receiver only when that
        // looper is idled.
        LocalBroadcastManager.getInstance(cache).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Sends an intent to the cache service, as a screen does, and returns the service it starts. */
    private Intent send(String action, String fromUri, String fileName) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, cache, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        intent.putExtra(P + "extra.FILENAME", fileName);
        cache.onStartCommand(intent, 0, 1);
        // Returns and consumes the next service the cache started, or null when it started none;
        // the test at 699 relies on that null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs an intent service's work on the intent it was started with, then delivers the broadcasts. */
    private static void run(Class<? extends android.app.IntentService> type, Intent intent) {
        try {
            Service service = Robolectric.buildService(type, intent).create().get();
            // onHandleIntent is protected, so it is called by reflection and runs on the test
            // thread instead of a worker thread.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // Turns a reflection failure into a test failure, so callers need no throws clause.
            throw new AssertionError(e);
        }
        // Delivers the broadcasts that the work queued, before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example "….FileDownloader.broadcast.PROGRESS" becomes "PROGRESS".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    @Test
    public void downloadLandsInTheCacheAndIsSavedAndLoadedBack() {
        String track = URL + "/track.mp3";
        run(FileDownloader.class, send("DOWNLOAD", track, null));

        // Exactly one PROGRESS broadcast is expected between start and finish.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        File file = new File(cache.getFilePath(track));
        assertTrue(cache.isInCache(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(track).state);
        // The TOTAL_BYTES that PROGRESS reports must equal the size of the saved file.
        assertEquals(broadcasts.get(1).getLongExtra(P + "extra.TOTAL_BYTES", -1), file.length());
        assertTrue(file.getParent().startsWith(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());

        run(AudioCacheSaver.class, send("SAVE_CACHE", null, "test_cache.dat"));
        // Clearing the in-memory map means the loaded map can only come from the file the saver
        // wrote.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        run(AudioCacheLoader.class, send("LOAD_CACHE", null, "test_cache.dat"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        assertTrue(loaded.isCached(track));
        assertEquals(file.getPath(), loaded.getFilePath(track));
    }

    @Test
    public void aCachedTrackIsNotQueuedAgainAndLeavesNoNotification() {
        String track = URL + "/track.mp3";
        run(FileDownloader.class, send("DOWNLOAD", track, null));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second DOWNLOAD of a cached track starts no service and does not put the cache back in
        // the foreground.
        assertNull(send("DOWNLOAD", track, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** A cancel of every download carries no extras at all. */
    @Test
    public void aBareCancelIsAnswered() {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The intent has no component and no extras, and it must still be answered with CANCELLED.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED", actions().get(0));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        String page = URL + "/page.html";
        // The request is kept so the test can read the TO_PATH extra the cache filled in.
        Intent request = send("DOWNLOAD", page, null);
        run(FileDownloader.class, request);

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertTrue(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
        File target = new File(request.getStringExtra(P + "extra.TO_PATH"));
        // The target folder must be empty, so no partial file from the refused download is left.
        assertArrayEquals(new String[0], target.getParentFile().list());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndItsRecord() {
        String track = URL + "/track.mp3";
        run(FileDownloader.class, send("DOWNLOAD", track, null));
        File file = new File(cache.getFilePath(track));
        assertTrue(file.exists());

        // AsyncTask work runs inline, so the delete's background part ends inside send; idling
        // then runs its completion and delivers DELETED.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send("DELETE", track, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(cache.isInCache(track));
        // The record stays but returns to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(track).state);
        assertEquals("DELETED", actions().get(actions().size() - 1));
    }

    @Test
    public void downloadWithoutSourceIsAnError() {
        // The intent carries only TO_PATH and no FROM_URI, and goes straight to FileDownloader
        // without the cache. It must give a single ERROR carrying the invalid-parameters message.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        request.putExtra(P + "extra.TO_PATH", cache.getCacheDir());
        run(FileDownloader.class, request);

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(cache.getString(R.string.error_invalid_parameters),
                broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}
