/*
 * Runs one set of checks for each radio screen name, each check with a fresh RadioTestSupport that
 * opens the screen from the start screen and binds the AudioService. It checks the row count and
 * that a tapped row becomes the service's current item. It polls the track-info dialog for the
 * stub server's figures and feeds a file's artist tag through Robolectric's metadata retriever.
 * The mode-cycling and failing-page checks are handed to RadioTestSupport.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Every radio screen but Radio6019 (see Radio6019Test), opened from the start screen: its playlist
 * manager loads or expands the stations (a .pls entry through the stub server), the three rows are
 * listed, a tapped station plays, a live station's track info shows the stub server's figures, a
 * file's shows its tags, and Up goes back to the start screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {
    /**
     * A class rule, so the stub server resource is set up once per parameterised class run.
     */
    @ClassRule
    public static final ExternalResource SERVER = StubServer.forClass();

    /**
     * Set by the runner from screens(); it decides which screen every test opens.
     */
    private final String name;

    public RadioScreensTest(String name) {
        this.name = name;
    }

    /**
     * "{0}" puts the screen name into each test's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Eighteen names, each giving a separate run of every test below.
        for (String name : new String[] { "Radio6020", "Radio6021", "Radio6022", "Radio6027", "Radio6028", "Radio6030",
                "Radio12350", "Radio12352", "Radio14627", "Radio19520", "Radio19651", "Radio31984", "Radio52068",
                "Radio53352", "Radio53478", "Radio64336", "Radio93753", "Radio93754" }) {
            screens.add(new Object[] { name });
        }
        return screens;
    }

    @Test
    public void listsTheStationsAndPlaysATappedOne() throws Exception {
        RadioTestSupport support = new RadioTestSupport();
        Activity radio = support.open(name, -1);
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        support.tap(radio, 1);
        assertEquals(AudioService.PlaybackState.Playing, support.service.getPlaybackState());
        // assertSame: the service must hold the adapter's own item object, not an equal copy.
        assertSame(((PlaylistAdapter) list.getAdapter()).getItem(1), support.service.getCurrentItem());
    }

    @Test
    public void trackInfoOfALiveStationShowsTheServersFigures() throws Exception {
        RadioTestSupport support = new RadioTestSupport();
        Activity radio = support.open(name, -1);
        RadioTestSupport.pickFromContextMenu(radio, 0, 6);
        String max = radio.getString(R.string.metadata_max_listeners, 100);
        String figures = "";
        // Polls at most 200 times and stops once the figures contain the maximum-listener text.
        // Screens keep their lookup under different field names (trackInfoTask in Radio6030,
        // pendingTask in Radio64336), so the dialog is read instead of a task.
        for (int i = 0; i < 200 && !figures.contains(max); i++) {
            Thread.sleep(20);
            RadioTestSupport.idle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Before the lookup answers there may be no dialog yet, or only one that is no longer
            // showing.
            if (dialog != null && dialog.isShowing()) {
                figures = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
            }
        }
        assertTrue(figures, figures.contains(max));
        assertTrue(figures, figures.contains(radio.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Registered before the screen opens, so the retriever returns this artist for
        // RadioTestSupport.TRACK.
        ShadowMediaMetadataRetriever.addMetadata(RadioTestSupport.TRACK, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        Activity radio = new RadioTestSupport().open(name, -1);
        // Row 2 is the file track.
        RadioTestSupport.pickFromContextMenu(radio, 2, 6);
        assertEquals("Stub Artist", RadioTestSupport.trackInfoText(R.id.artist_text));
    }

    @Test
    public void repeatAndShuffleCycleAndAReopenedScreenKeepsTheRepeatMode() throws Exception {
        new RadioTestSupport().cycleTheModesAndOpenAgain(name);
    }

    @Test
    public void aFailingStatusPageShowsTheStationAloneAndIsKeptAsBad() throws Exception {
        new RadioTestSupport().failingStatusPage(name);
    }

    @Test
    public void upGoesBackToTheStartScreen() throws Exception {
        Activity radio = new RadioTestSupport().open(name, -1);
        shadowOf(radio).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
    }
}
