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
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio 6020, 6021, 6022 and 52068, opened from the start screen: the stations are listed and a
 * tapped station plays. Then the slips of these screens that GAPS §6 mends.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreensATest {

    private static final String STREAM = "http://localhost:" + StubServer.PORT + "/stream";

    private StubServer server;
    private Application app;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void radio6020ListsAndPlays() throws Exception {
        openAndPlay("Radio 6020");
    }

    @Test
    public void radio6021ListsAndPlays() throws Exception {
        openAndPlay("Radio 6021");
    }

    @Test
    public void radio6022ListsAndPlays() throws Exception {
        openAndPlay("Radio 6022");
    }

    @Test
    public void radio52068ListsAndPlays() throws Exception {
        openAndPlay("Radio 52068");
    }

    /**
     * GAPS §6 slips: 6022's elapsed time stays shown while playing and blinks while paused; 6020
     * reports an asset it cannot open for track info as a failure, not by its file name.
     */
    @Test
    public void slipsOfTheseScreensAreMended() throws Exception {
        Activity radio6022 = openAndPlay("Radio 6022");
        View time = radio6022.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(View.VISIBLE, time.getVisibility());
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());

        Radio6020 radio6020 = (Radio6020) openAndPlay("Radio 6020");
        AudioItem missing = new AudioItem();
        missing.uri = "missing.mp3";
        missing.type = AudioItem.TrackType.ASSET;
        radio6020.pendingTrackItem = missing;
        radio6020.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(radio6020.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the screen from the start screen, runs the playlist manager until the list is shown,
     * checks the three stations and taps the first one; the bound AudioService then plays it.
     */
    private Activity openAndPlay(String title) throws Exception {
        Intent intent = HomeActivityTest.open(title);
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity radio = Robolectric.buildActivity(screen, intent).setup().get();
        runStartedServices();

        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        runStartedServices();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        return radio;
    }

    /**
     * Delivers the intents the screen started: the playlist manager's work runs at once on this
     * thread, the audio service's commands go to the bound service; broadcasts are then handled.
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
