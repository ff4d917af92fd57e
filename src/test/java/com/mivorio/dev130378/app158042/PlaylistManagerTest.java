/*
 * Starts the Radio6019 and Radio6020 playlist manager services with LOAD, EXPAND and CANCEL
 * intents and waits for their local broadcasts. setUp registers one receiver for five broadcast
 * names under both managers' prefixes. await idles the main looper and sleeps until the wanted
 * action shows up in the shared received list. It then removes that intent, so a later check can
 * see that nothing else arrived. The expand test runs against the stub server, saves the result to
 * a private file and loads it back. It then rewrites the file's timestamp to 25 hours ago, so a
 * load without a maximum age answers STALE.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The playlist managers' jobs, driven by the intents the screens send (Radio6019's and Radio6020's
 * copies of the manager).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * One extra-key prefix serves both managers, while actions and broadcasts use each manager's
     * own prefix below.
     */
    private static final String EXTRA = "com.mivorio.dev130378.app158042.PlaylistManager.extra.";
    private static final String P6019 = "com.mivorio.dev130378.app158042.Radio6019.PlaylistManager.";
    private static final String P6020 = "com.mivorio.dev130378.app158042.Radio6020.PlaylistManager.";
    /**
     * Name of the private app file that the Radio6020 manager saves to and loads from.
     */
    private static final String FILE_6020 = "Radio6020_playlist.json";

    /**
     * Filled by the receiver on the main looper and drained by await; the cancel test expects it
     * to be empty at the end.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        // Five names under two prefixes give ten actions on a single filter.
        for (String prefix : new String[] { P6019, P6020 }) {
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private void start(Class<? extends Service> manager, Intent intent) {
        // Each call builds a fresh service instance and delivers one start command with start id
        // 1.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
    }

    /** Runs the main looper until the manager (on its worker thread) has sent the broadcast. */
    private Intent await(String action) throws InterruptedException {
        // At most 500 rounds of idle plus a 20 ms sleep, about 10 seconds, before failing.
        for (int i = 0; i < 500; i++) {
            // The manager works on its own thread, but local broadcasts are delivered on the main
            // looper, so the looper must be idled for them to reach received.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // The removal inside the for-each is followed at once by a return, so the
                    // iterator is never advanced after the list changes.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        // fail throws, so the return below is there only for the compiler.
        fail("no broadcast " + action + ", got " + received);
        return null;
    }

    private Intent load6020(Long maxAge) {
        Intent intent = new Intent(P6020 + "action.LOAD", null, context, Radio6020_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE_6020);
        // With null, no MAX_AGE_MILLISECS extra is sent, and the manager applies its own default.
        if (maxAge != null) {
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        }
        return intent;
    }

    @Test
    public void loadOfMissingFileAnswersNotFound() throws Exception {
        Intent intent = new Intent(P6019 + "action.LOAD", null, context, Radio6019_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Radio6019_playlist.json");
        // 86400000 ms is 24 hours.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        start(Radio6019_PlaylistManager.class, intent);

        // No file is written before this load, and the manager answers NOT_FOUND.
        Intent answer = await(P6019 + "broadcast.PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", answer.getStringExtra(EXTRA + "STATUS"));
        // The status is also kept where readStatus can read it, not only in the broadcast.
        assertEquals(PlaylistStatus.NOT_FOUND, Radio6019_PlaylistManager.readStatus(context));
    }

    /** A CANCEL reaches the manager before its EXPAND is handled: one error, the status says cancelled. */
    @Test
    public void anExpandAfterACancelEndsCancelledWithOneError() throws Exception {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.ownerClassName = "com.mivorio.dev130378.app158042.Radio6020";
        // An empty seed playlist owned by Radio6020, which EXPAND is to fill.
        Radio6020_PlaylistManager.setCurrentPlaylist(seed.build());
        Intent expand = new Intent(P6020 + "action.EXPAND", null, context, Radio6020_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio6020_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio6020_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio6020_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio6020_track_types);
        // One controller receives CANCEL with start id 1 and then EXPAND with start id 2, so both
        // reach the same manager instance in that order.
        Robolectric.buildService(Radio6020_PlaylistManager.class, new Intent(P6020 + "action.CANCEL", null, context, Radio6020_PlaylistManager.class))
                .create().startCommand(0, 1).withIntent(expand).startCommand(0, 2);

        assertEquals("CANCELLED_EXPANDING", await(P6020 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // Waits, then idles once more, so a late EXPANDED or SAVED broadcast would land in
        // received and fail the next check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<Intent>(), received);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio6020_PlaylistManager.readStatus(context));
    }

    @Test
    public void expandFetchesThePlaylistEntrySavesAndLoadsItBackUntilStale() throws Exception {
        // The server is stopped in finally even if an assertion fails.
        StubServer server = StubServer.start();
        try {
            // As Radio6020.expandPlaylist: an empty seed playlist, then EXPAND with the four arrays.
            Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
            seed.path = "Radio6020/radio_playlist_158042_130378_6020";
            seed.ownerClassName = "com.mivorio.dev130378.app158042.Radio6020";
            Radio6020_PlaylistManager.setCurrentPlaylist(seed.build());
            Intent expand = new Intent(P6020 + "action.EXPAND", null, context, Radio6020_PlaylistManager.class);
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio6020_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio6020_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio6020_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio6020_track_types);
            expand.putExtra(EXTRA + "FILENAME", FILE_6020);
            // Makes the manager write FILE_6020 after expanding and then broadcast PLAYLIST_SAVED.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            start(Radio6020_PlaylistManager.class, expand);

            Intent expanded = await(P6020 + "broadcast.PLAYLIST_EXPANDED");
            assertEquals("com.mivorio.dev130378.app158042.Radio6020", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = Radio6020_PlaylistManager.getCurrentPlaylist();
            // Three rows: row 1 holds what was fetched from the server, and row 2 stays a file.
            assertEquals(3, playlist.size());
            assertEquals("http://localhost:18090/stream", playlist.getItem(1).uri);
            assertEquals("Stub Playlist Stream", playlist.getItem(1).title);
            assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(1).type);
            assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
            assertTrue(Playlist.isExpandable(context, R.array.Radio6020_track_types, R.array.Radio6020_track_files));
            // Waits for the save before the server stops and before the file is loaded below.
            await(P6020 + "broadcast.PLAYLIST_SAVED");
        }
        finally {
            server.stop();
        }

        // Clears the manager's playlist, so the one checked after LOAD can only have come from the
        // saved file.
        Radio6020_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of 86400000 ms (24 hours) is far above the file's age of a few seconds, so
        // the file loads.
        start(Radio6020_PlaylistManager.class, load6020(86400000L));
        Intent loaded = await(P6020 + "broadcast.PLAYLIST_LOADED");
        assertEquals("com.mivorio.dev130378.app158042.Radio6020", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist back = Radio6020_PlaylistManager.getCurrentPlaylist();
        assertNotNull(back);
        assertEquals(3, back.size());
        assertEquals("Stub Playlist Stream", back.getItem(1).title);
        assertEquals(AudioItem.TrackType.FILE, back.getItem(2).type);

        // A file saved 25 h ago is older than the default maximum age (24 h): not used.
        JSONObject json;
        try (InputStream in = context.openFileInput(FILE_6020)) {
            // The \A delimiter makes next() return the whole stream as one token.
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // 25 * 60 * 60 * 1000 = 90,000,000 ms, one hour more than 86,400,000.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        // Writing in MODE_PRIVATE replaces the file, so only the edited JSON remains.
        try (OutputStream out = context.openFileOutput(FILE_6020, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        start(Radio6020_PlaylistManager.class, load6020(null));
        assertEquals("STALE", await(P6020 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }
}
