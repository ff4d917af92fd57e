package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * What the radio screen tests share: one created AudioService that every bindService of the screens
 * gets (the stub streams play for an hour), screens opened from the start screen, and the services
 * they start delivered as the system would.
 */
final class RadioTestSupport {
    static final String STREAM = "http://localhost:" + StubServer.PORT + "/stream";
    static final String LIVE = "http://localhost:" + StubServer.PORT + "/live";
    static final String TRACK = "http://localhost:" + StubServer.PORT + "/track.mp3";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service = Robolectric.buildService(AudioService.class).create().get();
    /** The controller of the screen opened last. */
    ActivityController<? extends Activity> controller;

    RadioTestSupport() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        for (String stream : new String[] { STREAM, LIVE }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    /**
     * Taps the start screen's entry of the screen (e.g. "Radio6022"), builds the activity it starts
     * (with the launch extra AutoPlayTrack when not -1) and delivers the services it started.
     */
    Activity open(String name, int autoPlayTrack) throws Exception {
        Intent intent = HomeActivityTest.open(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName())));
        assertEquals(app.getPackageName() + "." + name, intent.getComponent().getClassName());
        if (autoPlayTrack != -1) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Activity radio = controller.get();
        runStartedServices();
        return radio;
    }

    /**
     * Delivers the intents the screens started: the audio service's commands go to the bound
     * service, a playlist manager's work runs at once on this thread; broadcasts are then handled.
     */
    void runStartedServices() throws Exception {
        idle(0);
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
            idle(0);
        }
    }

    /** Taps the row of the screen's list and delivers what the tap started. */
    void tap(Activity radio, int position) throws Exception {
        row(radio, position).performClick();
        runStartedServices();
    }

    /** Long-presses the row and picks the context-menu entry of the given group. */
    static void pickFromContextMenu(Activity radio, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        row(radio, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                radio.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context entry " + group);
    }

    /** The row's view, once the screen's list is laid out. */
    static View row(Activity radio, int position) {
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The station the screen's list shows in the row. */
    static Object item(Activity radio, int position) {
        return ((PlaylistAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Taps the screen's repeat or shuffle indicator and returns the toast it shows. */
    static String tapIndicator(Activity radio, int id) {
        radio.findViewById(id).performClick();
        idle(0);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Repeat goes from off to one track to all tracks, shuffle goes on and off again, and a
     * screen opened again goes on from the repeat mode chosen (all tracks, so the next tap turns
     * it off).
     */
    void cycleTheModesAndOpenAgain(String name) throws Exception {
        Activity radio = open(name, -1);
        assertEquals(app.getString(R.string.repeating_current_song), tapIndicator(radio, R.id.indicator_repeat));
        assertEquals(app.getString(R.string.repeating_all_songs), tapIndicator(radio, R.id.indicator_repeat));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), tapIndicator(radio, R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.audio_shuffle_is_off), tapIndicator(radio, R.id.indicator_shuffle));
        assertEquals(app.getString(R.string.repeat_is_off), tapIndicator(open(name, -1), R.id.indicator_repeat));
    }

    /**
     * The first station's status page cannot be fetched (nothing listens on the port): the info
     * shows the station alone and the screen keeps the address as a bad one across recreation.
     */
    void failingStatusPage(String name) throws Exception {
        Activity radio = open(name, -1);
        String uri = "http://localhost:18093/stream";
        ((AudioItem) item(radio, 0)).uri = uri;
        pickFromContextMenu(radio, 0, 6);
        assertEquals("", trackInfoText(R.id.shoutcast_text));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertEquals(uri, state.getString("LastBad7Html"));
    }

    /** The text of the view in the track info dialog, once the lookup has ended and it shows. */
    static String trackInfoText(int id) throws Exception {
        Dialog dialog = null;
        for (int i = 0; i < 200 && (dialog == null || !dialog.isShowing() || dialog.findViewById(id) == null); i++) {
            Thread.sleep(20);
            idle(100);
            dialog = ShadowDialog.getLatestDialog();
        }
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Runs the main looper's work due within the next milliseconds. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
