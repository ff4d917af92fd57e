package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio 12350, 12352, 14627, 53478 and 64336, opened from the start screen: the playlist manager
 * loads or expands the stations, the three rows are listed and a tapped station plays.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensRcTest {

    static final String STREAM = "http://localhost:" + StubServer.PORT + "/stream";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] { { "Radio 12350" }, { "Radio 12352" }, { "Radio 14627" },
                { "Radio 53478" }, { "Radio 64336" } });
    }

    private final String title;
    private StubServer server;
    private AudioService service;

    public RadioScreensRcTest(String title) {
        this.title = title;
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        service = bindAudioService();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void listsTheStationsAndPlaysATappedOne() throws Exception {
        open(HomeActivityTest.open(title), service);
    }

    /** A created AudioService that every bindService of the screens gets; the stub stream is playable. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** Builds the screen the start screen's intent names, checks its three rows and taps the first; it plays. */
    static Activity open(Intent intent, AudioService service) throws Exception {
        Activity radio = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        runStartedServices(service);
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(STREAM, service.getCurrentItem().uri);
        return radio;
    }

    /**
     * Delivers the intents the screen started, as the system would: a playlist manager's work runs
     * at once on this thread, the audio service's commands go to the bound service.
     */
    static void runStartedServices(AudioService service) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
