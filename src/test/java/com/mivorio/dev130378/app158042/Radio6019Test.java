/*
 * Opens Radio6019 through RadioTestSupport, bound to a live AudioService. It checks the rows, the
 * playback controls, the track-info dialog, the share intents, the repeat and shuffle modes and
 * the Up button. trackInfo picks context item 6 on a row, waits up to 15 seconds for the screen's
 * lookup task when one was started, then idles and returns the showing dialog. The failing-page
 * test sets station 0's uri to two addresses in turn. For each it checks that the address is
 * recorded in lastBadHtml, that the next pick starts no lookup, and that a dialog still shows.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Radio6019 as the start screen opens it, bound to a real AudioService (its MediaPlayer is
 * Robolectric's); the track-info lookups go to the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio6019Test {
    /**
     * A class rule, so its before and after steps run once around all tests in this class.
     */
    @ClassRule
    public static final ExternalResource SERVER = StubServer.forClass();

    private RadioTestSupport support;
    private Application app;
    private AudioService service;
    private Radio6019 radio;
    private RecyclerView list;

    @Before
    public void openFromTheStartScreen() throws Exception {
        support = new RadioTestSupport();
        app = support.app;
        service = support.service;
        radio = (Radio6019) support.open("Radio6019", -1);
        // The station rows live in this RecyclerView.
        list = (RecyclerView) radio.findViewById(R.id.recycler);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Picks "Track info" on the row and returns the info dialog once the lookup has answered. */
    private Dialog trackInfo(int row) throws Exception {
        RadioTestSupport.pickFromContextMenu(radio, row, 6);
        // trackInfoTask stays null when no lookup is started, as happens after a recorded bad
        // address, so there is then nothing to wait for.
        if (radio.trackInfoTask != null) {
            // Blocks until the background lookup finishes, failing with a TimeoutException after
            // 15 seconds.
            radio.trackInfoTask.get(15, TimeUnit.SECONDS);
        }
        // Lets the result posted back to the main looper run, which shows the dialog.
        RadioTestSupport.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void listsTheStationsAndPlaysTheTappedOneWithControlsFollowing() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.Radio6019_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Radio6019_track_descriptions);
        // Every row is laid out, so child view i matches title i.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.row_title));
            assertEquals(descriptions[i], text(list.getChildAt(i), R.id.row_description));
        }
        View play = radio.findViewById(R.id.play);
        View pause = radio.findViewById(R.id.pause);

        // Tapping row 1 plays it, and the controls swap play for pause.
        support.tap(radio, 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(titles[1], service.getNowPlayingText());
        assertEquals(titles[1], text(radio.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());

        pause.performClick();
        // The pause click only sends an intent to the service; runStartedServices delivers it
        // before the state is read.
        support.runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        radio.findViewById(R.id.stop).performClick();
        support.runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, play.getVisibility());
        // After STOP the title is emptied and the elapsed time reads "0:00".
        assertEquals("", text(radio.findViewById(R.id.music_controls), R.id.track_title));
        assertEquals("0:00", text(radio.findViewById(R.id.music_controls), R.id.time_current));
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersFigures() throws Exception {
        Dialog dialog = trackInfo(0);
        // The title text is the station name, a blank line and the current song, joined with the
        // platform line separator.
        String nl = System.getProperty("line.separator");
        assertEquals("Stub Radio One" + nl + nl + "Stub Artist - Stub Song, Live", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String figures = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        // The figures must begin with the online status, include the maximum-listener text
        // formatted with 100, and end with the bitrate text formatted with 128.
        assertTrue(figures, figures.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(figures, figures.contains(app.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(figures, figures.endsWith(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Live stream", text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void aFailingStatusPageShowsTheStationAloneAndIsNotAskedAgain() throws Exception {
        // The adapter returns its own AudioItem, so changing its uri changes what the next lookup
        // asks for.
        AudioItem station = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0);
        for (String uri : new String[] { "http://localhost:18091/stream", "http://localhost:18093/stream" }) {
            station.uri = uri;
            Dialog dialog = trackInfo(0);
            // The failed address is recorded in lastBadHtml.
            assertEquals(uri, radio.lastBadHtml);
            assertEquals("Stub Radio One", text(dialog.getWindow().getDecorView(), R.id.title_text));
            // With no figures, the figures view is hidden and the title shows the station name
            // alone.
            assertEquals(View.GONE, dialog.getWindow().getDecorView().findViewById(R.id.shoutcast_text).getVisibility());
            dialog.dismiss();

            RadioTestSupport.pickFromContextMenu(radio, 0, 6);
            // Picking the same row again starts no lookup for the recorded address, yet a dialog
            // is still shown.
            assertNull(radio.trackInfoTask);
            RadioTestSupport.idle(0);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void repeatAndShuffleCycleAndAReopenedScreenKeepsTheRepeatMode() throws Exception {
        // RadioScreensTest runs the same helper on the other screens.
        support.cycleTheModesAndOpenAgain("Radio6019");
    }

    @Test
    public void shareSendsWhatIsPlayingAndARowsTrack() throws Exception {
        // Row 0 must be playing so that the menu share has something to send.
        support.tap(radio, 0);
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent send = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // listening_to is formatted with the station title and followed by a space and the stream
        // address.
        assertEquals(app.getString(R.string.listening_to, "Stub Radio One") + " http://localhost:18090/stream",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Context item 4 on row 2 shares that row's track, passing title and address together as
        // one format argument.
        RadioTestSupport.pickFromContextMenu(radio, 2, 4);
        send = shadowOf(radio).getNextStartedActivity();
        assertEquals(app.getString(R.string.listening_to, "Stub Track http://localhost:18090/track.mp3"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upGoesBackToTheStartScreen() {
        // android.R.id.home is the action bar's Up item.
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
    }
}
