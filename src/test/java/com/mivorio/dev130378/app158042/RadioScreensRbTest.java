package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Radio 6027, 6028, 6030 and 53352: opened from the start screen, a tapped station plays. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensRbTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                { R.string.Radio6027_activity_title, "Radio6027" },
                { R.string.Radio6028_activity_title, "Radio6028" },
                { R.string.Radio6030_activity_title, "Radio6030" },
                { R.string.Radio53352_activity_title, "Radio53352" } });
    }

    private static StubServer server;
    private final int titleRes;

    public RadioScreensRbTest(int titleRes, String name) {
        this.titleRes = titleRes;
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** A created AudioService that every bindService of the screens gets. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(new Intent()));
        for (String stream : new String[] { "http://localhost:18090/stream", "http://localhost:18090/live" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
        return service;
    }

    /**
     * Lets the main looper run, then runs the intents the screen started, as the system would:
     * AudioService's on the bound instance, a playlist manager's on a new one.
     */
    @SuppressWarnings("unchecked")
    static void deliverStartedServices(AudioService service) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                service.onStartCommand(intent, 0, 1);
            } else if (cls.getName().endsWith("_PlaylistManager")) {
                Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity launch(int titleRes) throws ClassNotFoundException {
        Intent intent = HomeActivityTest.open(RuntimeEnvironment.getApplication().getString(titleRes));
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    @Test
    public void tappedStationPlays() throws Exception {
        AudioService service = bindAudioService();
        Activity radio = launch(titleRes);

        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        // An expandable list (53352: a .pls entry) comes from the playlist manager.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 3); i++) {
            deliverStartedServices(service);
            Thread.sleep(100);
        }
        assertEquals(3, list.getChildCount());
        list.getChildAt(1).performClick();
        deliverStartedServices(service);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertSame(((PlaylistAdapter) list.getAdapter()).getItem(1), service.getCurrentItem());
    }
}
