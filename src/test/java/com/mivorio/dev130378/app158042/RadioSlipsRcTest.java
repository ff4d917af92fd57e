package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The slips of GAPS §6 mended in Radio14627 (blink inversion, autoplay gate) and Radio64336 (unique listeners). */
@RunWith(RobolectricTestRunner.class)
public class RadioSlipsRcTest {

    @Test
    public void autoPlayStartsTimeBlinksOnlyWhilePausedAndTrackInfoShowsUniqueListeners() throws Exception {
        StubServer server = StubServer.start();
        try {
            // 14627: AutoPlayTrack starts the first station on the stopped service once the list is shown.
            AudioService service = RadioScreensRcTest.bindAudioService();
            Intent intent = HomeActivityTest.open("Radio 14627").putExtra("AutoPlayTrack", 0);
            Activity radio = Robolectric.buildActivity(Radio14627.class, intent).setup().get();
            RadioScreensRcTest.runStartedServices(service);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

            // 14627: the elapsed time stays shown while playing and blinks while paused.
            View time = radio.findViewById(R.id.time_current);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
            assertEquals(View.VISIBLE, time.getVisibility());
            service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            assertEquals(View.INVISIBLE, time.getVisibility());

            // 64336: track info of a station shows the status page's unique listeners (0), not its maximum (100).
            Radio64336 radio64336 = (Radio64336) RadioScreensRcTest.open(HomeActivityTest.open("Radio 64336"), service);
            RoboMenuItem info = new RoboMenuItem(0);
            info.setGroupId(6);
            radio64336.onContextItemSelected(info);
            radio64336.pendingTask.get(15, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(radio64336.trackInfoShoutcast,
                    radio64336.trackInfoShoutcast.contains(radio64336.getString(R.string.metadata_current_listeners, 0, 0)));
        } finally {
            server.stop();
        }
    }
}
