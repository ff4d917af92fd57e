/*
 * Each test opens one or more radio screens through RadioTestSupport and checks one behaviour. The
 * behaviours are auto-play after the playlist manager's late LOADED broadcast, the blinking of the
 * elapsed time while paused, the listener figures and a missing-asset toast in track info, and the
 * refresh-spinner flag while a manager only loads. Screens and managers are reached by name:
 * manager classes, the static setCurrentPlaylist and a private field through reflection, and
 * resource arrays through getIdentifier. This lets one loop cover several screens.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Rules that single radio screens once broke, each through the screen opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class RadioSlipsTest {
    /**
     * A class rule, so the stub server resource is set up once for all tests here.
     */
    @ClassRule
    public static final ExternalResource SERVER = StubServer.forClass();

    /**
     * The screen opens while its playlist manager still loads; when the manager's list arrives
     * (LOADED) the launch extra AutoPlayTrack starts that station on the stopped service.
     */
    @Test
    public void autoPlayTrackStartsOnAStoppedServiceWhenTheLoadedListArrives() throws Exception {
        for (String name : new String[] { "Radio6027", "Radio14627", "Radio19651", "Radio93753", "Radio93754" }) {
            RadioTestSupport support = new RadioTestSupport();
            // The manager's class name, such as the package plus ".Radio6027_PlaylistManager",
            // loaded by reflection below.
            String manager = support.app.getPackageName() + "." + name + "_PlaylistManager";
            // The same string names the manager's SharedPreferences and prefixes its broadcasts.
            String prefix = support.app.getPackageName() + "." + name + ".PlaylistManager";
            // commit writes synchronously, so the LOADING status is stored before the screen
            // opens.
            support.app.getSharedPreferences(prefix, 0).edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
            // Opened with 0, the row the AutoPlayTrack extra names.
            Activity radio = support.open(name, 0);

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(radio);
            expander.ownerClassName = radio.getClass().getName();
            // The method is looked up by name and invoked with a null receiver, so it must be
            // static; setAccessible allows the call even when the method isn't public.
            Method setCurrent = Class.forName(manager).getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrent.setAccessible(true);
            setCurrent.invoke(null, expander.fromResources(radio, resId(radio, "array", name + "_track_files"),
                    resId(radio, "array", name + "_track_titles"), resId(radio, "array", name + "_track_descriptions"),
                    resId(radio, "array", name + "_track_types")).build());
            // Sends the LOADED broadcast by hand, carrying CATEGORY_DEFAULT, in place of the
            // manager's own broadcast.
            LocalBroadcastManager.getInstance(radio).sendBroadcast(
                    new Intent(prefix + ".broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            // The screen reacts with a play intent to the service, which is delivered here.
            support.runStartedServices();
            assertEquals(name, AudioService.PlaybackState.Playing, support.service.getPlaybackState());
            // The item now playing must be row 0's own object.
            assertSame(name, RadioTestSupport.item(radio, 0), support.service.getCurrentItem());
        }
    }

    /**
     * The elapsed time stays shown while playing and blinks while paused (one 500 ms tick flips it,
     * two restore it, hence 700 ms).
     */
    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
        for (String name : new String[] { "Radio6022", "Radio14627", "Radio19651", "Radio93753", "Radio93754" }) {
            RadioTestSupport support = new RadioTestSupport();
            Activity radio = support.open(name, -1);
            support.tap(radio, 0);
            View time = radio.findViewById(R.id.time_current);
            RadioTestSupport.idle(700);
            // After 700 ms of playing, the time must still be visible.
            assertEquals(name, View.VISIBLE, time.getVisibility());

            radio.findViewById(R.id.pause).performClick();
            support.runStartedServices();
            assertEquals(name, AudioService.PlaybackState.Paused, support.service.getPlaybackState());
            RadioTestSupport.idle(700);
            assertEquals(name, View.INVISIBLE, time.getVisibility());
        }
    }

    /**
     * Track info: a station's figures name the status page's unique listeners (0), not its maximum
     * (100); an asset that cannot be opened is reported as a failure, not by its file name.
     */
    @Test
    public void trackInfoShowsUniqueListenersAndReportsAMissingAsset() throws Exception {
        RadioTestSupport support = new RadioTestSupport();
        // metadata_current_listeners formatted with 0 and 0, the unique count that the status page
        // reports.
        String listeners = support.app.getString(R.string.metadata_current_listeners, 0, 0);
        Radio6030 radio6030 = (Radio6030) support.open("Radio6030", -1);
        RadioTestSupport.pickFromContextMenu(radio6030, 0, 6);
        // Radio6030 keeps its lookup in trackInfoTask and Radio64336 below keeps it in
        // pendingTask; each is waited on for at most 15 seconds.
        radio6030.trackInfoTask.get(15, TimeUnit.SECONDS);
        RadioTestSupport.idle(0);
        // trackInfoShoutcast holds the figures text and also serves as the failure message.
        assertTrue(radio6030.trackInfoShoutcast, radio6030.trackInfoShoutcast.contains(listeners));

        Radio64336 radio64336 = (Radio64336) support.open("Radio64336", -1);
        RadioTestSupport.pickFromContextMenu(radio64336, 0, 6);
        radio64336.pendingTask.get(15, TimeUnit.SECONDS);
        RadioTestSupport.idle(0);
        assertTrue(radio64336.trackInfoShoutcast, radio64336.trackInfoShoutcast.contains(listeners));

        Radio6020 radio6020 = (Radio6020) support.open("Radio6020", -1);
        // An ASSET item whose file does not exist.
        AudioItem missing = new AudioItem();
        missing.uri = "missing.mp3";
        missing.type = AudioItem.TrackType.ASSET;
        // Set as the pending track, then dialog 3 is opened for it directly, without the context
        // menu.
        radio6020.pendingTrackItem = missing;
        radio6020.showDialog(3);
        RadioTestSupport.idle(0);
        // The toast must show the unable_to_get_track_info string.
        assertEquals(radio6020.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** 31984 asks for the refresh spinner only while its manager expands, not while it only loads. */
    @Test
    public void noRefreshSpinnerWhileTheManagerOnlyLoads() throws Exception {
        RadioTestSupport support = new RadioTestSupport();
        // LOADING is stored before the screen opens, as in the auto-play test.
        support.app.getSharedPreferences(support.app.getPackageName() + ".Radio31984.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Activity radio = support.open("Radio31984", -1);
        // The private flag is read by reflection; false means no spinner was asked for.
        Field spinner = Radio31984.class.getDeclaredField("startProgressWhenReady");
        spinner.setAccessible(true);
        assertFalse(spinner.getBoolean(radio));
    }

    private static int resId(Activity radio, String type, String name) {
        // getIdentifier returns 0 when no resource has that name and type.
        return radio.getResources().getIdentifier(name, type, radio.getPackageName());
    }
}
