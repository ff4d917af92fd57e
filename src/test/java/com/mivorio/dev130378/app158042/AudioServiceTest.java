/*
 * Drives AudioService the way a bound screen does, all on Robolectric's main looper and shadow
 * MediaPlayer. A local receiver collects every STATE_CHANGED state string in order. The playlist
 * is built from Radio6019's four resource arrays, and the service instance is reached through its
 * binder. PLAY, PAUSE and STOP intents then go straight to onStartCommand. After each command the
 * main looper is idled, so queued player callbacks and broadcasts run before the assertions read
 * the collected states and the service's getters.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Common prefix: each action, broadcast and extra name here is this string plus a suffix such
     * as "broadcast.STATE_CHANGED".
     */
    private static final String P = "com.mivorio.dev130378.app158042.";

    /** As the screens do: bind, hand over the playlist, then PLAY the tapped row, PAUSE and STOP. */
    @Test
    public void playsTheChosenTrackThenPausesAndStops() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        // The filter also lists CATEGORY_DEFAULT, so a state broadcast that carries that category
        // still matches.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter);
        // Registers the live address with the shadow player, with a 60000 ms duration and a
        // preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18090/live"), new ShadowMediaPlayer.MediaInfo(60000, 0));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.ownerClassName = "com.mivorio.dev130378.app158042.Radio6019";
        Playlist playlist = expander.fromResources(context, R.array.Radio6019_track_files, R.array.Radio6019_track_titles,
                R.array.Radio6019_track_descriptions, R.array.Radio6019_track_types).build();

        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
                new Intent(P + "audio.action.START", null, context, AudioService.class)).create();
        // onBind's result is cast to ServiceBinder, and its serviceReference yields the service
        // object itself.
        AudioService service = (AudioService) ((ServiceBinder) controller.get().onBind(controller.getIntent())).serviceReference.get();
        // The playlist is set before any PLAY, so the index extra below refers into it.
        service.setPlaylist(playlist);

        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        // Row 1 is the second entry, whose title the assertions below expect to be "Stub Radio
        // Two".
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 3);
        // Called directly rather than through the controller, with start ids 1, 2 and 3 for the
        // three commands.
        service.onStartCommand(play, 0, 1);
        // Nothing is delivered until the main looper runs, because both the player callbacks and
        // the local broadcasts wait on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals("Stub Radio Two", service.getNowPlayingText());
        // Playing a row also moves the playlist's current index to that row.
        assertEquals(1, playlist.getCurrentIndex());

        service.onStartCommand(new Intent(service.getPauseAction(), null, context, AudioService.class), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        service.onStartCommand(new Intent(service.getStopAction(), null, context, AudioService.class), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Stopped"), states);
        // After STOP the position getter reports -1, not 0.
        assertEquals(-1, service.getPosition());
    }
}
