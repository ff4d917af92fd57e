package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio6019 as the start screen opens it, bound to a real AudioService (its MediaPlayer is
 * Robolectric's); the track-info lookups go to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio6019Test {
    private static final String P = "com.mivorio.dev130378.app158042.";
    private static StubServer server;

    private Application app;
    private AudioService service;
    private Radio6019 radio;
    private RecyclerView list;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Before
    public void openFromTheStartScreen() {
        app = RuntimeEnvironment.getApplication();
        Intent intent = HomeActivityTest.open(app.getString(R.string.Radio6019_activity_title));
        assertEquals(Radio6019.class.getName(), intent.getComponent().getClassName());

        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        for (String uri : app.getResources().getStringArray(R.array.Radio6019_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }

        radio = Robolectric.buildActivity(Radio6019.class, intent).setup().get();
        list = (RecyclerView) radio.findViewById(R.id.recycler);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Hands the screen's last service request to the service, as the system would. */
    private void deliver(String action) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !(P + action).equals(intent.getAction()));
        assertNotNull(action, intent);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Long-presses the row and picks the context-menu entry of the given group. */
    private void pickFromContextMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        list.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                radio.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    /** Picks "Track info" on the row and returns the info dialog once the lookup has answered. */
    private Dialog trackInfo(int row) throws Exception {
        pickFromContextMenu(row, 6);
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.get(15, TimeUnit.SECONDS);
        }
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void listsTheStationsAndPlaysTheTappedOneWithControlsFollowing() {
        String[] titles = app.getResources().getStringArray(R.array.Radio6019_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Radio6019_track_descriptions);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.row_description));
        }
        View play = radio.findViewById(R.id.play);
        View pause = radio.findViewById(R.id.pause);

        list.getChildAt(1).performClick();
        deliver("audio.action.PLAY");
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[1], service.getNowPlayingText());
        assertEquals(titles[1], text(radio.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());

        pause.performClick();
        deliver("audio.action.PAUSE");
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        radio.findViewById(R.id.stop).performClick();
        deliver("audio.action.STOP");
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("", text(radio.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("0:00", text(radio.findViewById(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersFigures() throws Exception {
        Dialog dialog = trackInfo(0);
        String nl = System.getProperty("line.separator");
        assertEquals("Stub Radio One" + nl + nl + "Stub Artist - Stub Song, Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String figures = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(figures, figures.endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Live stream", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void aFailingStatusPageShowsTheStationAloneAndIsNotAskedAgain() throws Exception {
        AudioItem station = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        for (String uri : new String[] { "http://localhost:18091/stream", "http://localhost:18093/stream" }) {
            station.uri = uri;
            Dialog dialog = trackInfo(0);
            assertEquals(uri, radio.lastBadHtml);
            assertEquals("Stub Radio One", text(dialog.getWindow().getDecorView(), R.id.title_text));
            assertEquals(View.GONE, dialog.getWindow().getDecorView().findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();

            pickFromContextMenu(0, 6);
            assertNull(radio.trackInfoTask);
            idle();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void shareSendsWhatIsPlayingAndARowsTrack() {
        list.getChildAt(0).performClick();
        deliver("audio.action.PLAY");
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent send = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(app.getString(R.string.listening_to, "Stub Radio One") + " http://localhost:18090/stream",
                send.getStringExtra(Intent.EXTRA_TEXT));

        pickFromContextMenu(2, 4);
        send = shadowOf(radio).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Stub Track http://localhost:18090/track.mp3"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
