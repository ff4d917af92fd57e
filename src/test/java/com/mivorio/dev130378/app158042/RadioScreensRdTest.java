package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio 19520, 19651, 31984, 93753 and 93754, opened from the start screen: the stations are listed
 * and a tapped station plays. Then the slips of these screens that GAPS §6 mends.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensRdTest {

    private static final String PKG = "com.mivorio.dev130378.app158042";
    private static final String HOST = "http://localhost:" + StubServer.PORT;

    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String path : new String[] { "/stream", "/live" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + path), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @Test
    public void radio19520ListsAndPlays() throws Exception {
        openAndPlay(R.string.Radio19520_activity_title);
    }

    @Test
    public void radio19651ListsAndPlays() throws Exception {
        openAndPlay(R.string.Radio19651_activity_title);
    }

    @Test
    public void radio31984ListsAndPlays() throws Exception {
        openAndPlay(R.string.Radio31984_activity_title);
    }

    @Test
    public void radio93753ListsAndPlays() throws Exception {
        openAndPlay(R.string.Radio93753_activity_title);
    }

    @Test
    public void radio93754ListsAndPlays() throws Exception {
        openAndPlay(R.string.Radio93754_activity_title);
    }

    /**
     * 19651, 93753, 93754: a list that arrives from the manager once the service is bound and
     * stopped starts the AutoPlayTrack of the launch intent; the elapsed time stays shown while
     * playing and blinks while paused. 31984: while the manager only loads, no refresh spinner is
     * asked for.
     */
    @Test
    public void autoplayOnAStoppedServiceBlinkWhilePausedAndSpinnerOnlyWhileExpanding() throws Exception {
        for (String name : new String[] { "Radio19651", "Radio93753", "Radio93754" }) {
            service.onStartCommand(new Intent(service.getStopAction()), 0, 1);
            Activity radio = openWhileManagerLoads(name, 1);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(radio);
            expander.ownerClassName = radio.getClass().getName();
            Method setCurrent = Class.forName(PKG + "." + name + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            setCurrent.setAccessible(true);
            setCurrent.invoke(null, expander.fromResources(radio, resId("array/" + name + "_track_files"), resId("array/" + name + "_track_titles"),
                    resId("array/" + name + "_track_descriptions"), resId("array/" + name + "_track_types")).build());
            LocalBroadcastManager.getInstance(radio).sendBroadcast(new Intent(PKG + "." + name
                    + ".PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            runStartedServices();
            assertEquals(name, AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertEquals(HOST + "/live", service.getCurrentItem().uri);

            View time = radio.findViewById(R.id.time_current);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            assertEquals(name, View.VISIBLE, time.getVisibility());
            service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(name, View.INVISIBLE, time.getVisibility());
        }

        Activity radio = openWhileManagerLoads("Radio31984", -1);
        Field spinner = Radio31984.class.getDeclaredField("startProgressWhenReady");
        spinner.setAccessible(true);
        assertFalse(spinner.getBoolean(radio));
    }

    /** Opens the screen from the start screen while its playlist manager reports LOADING. */
    private Activity openWhileManagerLoads(String name, int autoPlayTrack) throws Exception {
        app.getSharedPreferences(PKG + "." + name + ".PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        Intent intent = HomeActivityTest.open(app.getString(resId("string/" + name + "_activity_title")))
                .putExtra("AutoPlayTrack", autoPlayTrack);
        Activity radio = Robolectric.buildActivity(screenOf(intent), intent).setup().get();
        runStartedServices();
        return radio;
    }

    private int resId(String typeAndName) {
        return app.getResources().getIdentifier(typeAndName, null, PKG);
    }

    /** Opens the screen from the start screen, checks the three stations and taps the first one. */
    private void openAndPlay(int title) throws Exception {
        Intent intent = HomeActivityTest.open(app.getString(title));
        Activity radio = Robolectric.buildActivity(screenOf(intent), intent).setup().get();
        runStartedServices();

        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(HOST + "/stream", service.getCurrentItem().uri);
    }

    private static Class<? extends Activity> screenOf(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /**
     * Delivers the intents the screen started: the audio service's commands go to the bound
     * service, a playlist manager's work runs at once on this thread; broadcasts are then handled.
     */
    private void runStartedServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> target = Class.forName(next.getComponent().getClassName());
            if (target == AudioService.class) {
                service.onStartCommand(next, 0, 1);
            } else if (IntentService.class.isAssignableFrom(target)) {
                Object manager = Robolectric.buildService(target.asSubclass(IntentService.class), next).create().get();
                Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(manager, next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
