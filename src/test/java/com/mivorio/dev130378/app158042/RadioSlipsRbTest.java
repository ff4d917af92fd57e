package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slips of GAPS §6 mended in Radio6027 (autoplay gate) and Radio6030 (unique listeners). */
@RunWith(RobolectricTestRunner.class)
public class RadioSlipsRbTest {

    @Test
    public void autoplayStartsOnAStoppedServiceAndTrackInfoShowsUniqueListeners() throws Exception {
        // 6027: the manager is still loading when the screen binds; its list arrives afterwards and
        // the AutoPlayTrack of the launch intent must start on the stopped service.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev130378.app158042.Radio6027.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        AudioService service = RadioScreensRbTest.bindAudioService();
        Intent intent = HomeActivityTest.open(RuntimeEnvironment.getApplication().getString(R.string.Radio6027_activity_title));
        Radio6027 radio = Robolectric.buildActivity(Radio6027.class, intent.putExtra("AutoPlayTrack", 1)).setup().get();
        Radio6027_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(radio).fromResources(radio,
                R.array.Radio6027_track_files, R.array.Radio6027_track_titles, R.array.Radio6027_track_descriptions,
                R.array.Radio6027_track_types).build());
        LocalBroadcastManager.getInstance(radio).sendBroadcast(new Intent(Radio6027_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        RadioScreensRbTest.deliverStartedServices(service);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("http://localhost:18090/live", service.getCurrentItem().uri);

        // 6030: track info of a station shows the status page's unique listeners (0), not its maximum (100).
        StubServer server = StubServer.start();
        try {
            Radio6030 radio6030 = (Radio6030) RadioScreensRbTest.launch(R.string.Radio6030_activity_title);
            ContextMenuBuilder menu = new ContextMenuBuilder(radio6030);
            ((RecyclerView) radio6030.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
            radio6030.onContextItemSelected(menu.getItem(0)); // the row's first entry: Track info (group 6)
            radio6030.trackInfoTask.get(15, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(radio6030.trackInfoShoutcast,
                    radio6030.trackInfoShoutcast.contains(radio6030.getString(R.string.metadata_current_listeners, 0, 0)));
        } finally {
            server.stop();
        }
    }
}
