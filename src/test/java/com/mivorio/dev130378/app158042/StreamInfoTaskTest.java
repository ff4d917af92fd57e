/*
 * Runs StreamInfoTask against a local HTTP server that a class rule starts once for all tests
 * here. Each test goes through fetch, which records every listener callback in the order it
 * arrives. The tests then check either one parsed ShoutcastInfo or the sequence of calls for a
 * failure.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    @ClassRule
    public static final ExternalResource SERVER = StubServer.forClass();

    /** Runs the task on a stream URL and returns what the listener heard, in order. */
    private static List<Object> fetch(String streamUrl) throws Exception {
        final List<Object> heard = new ArrayList<>();
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener() {
            @Override
            public void onResult(ShoutcastInfo info) {
                heard.add(info);
            }

            @Override
            public void onError(String url, int code) {
                // Each error adds two entries, the URL and then the code. A failure that is
                // followed by a result therefore leaves three entries.
                heard.add(url);
                heard.add(code);
            }
        });
        // Waits up to 15 seconds for the background work. Idling the main looper then runs
        // listener calls queued on the main thread, so they reach the list before it is returned.
        task.execute(streamUrl).get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }

    @Test
    public void readsTheStatusPageOfTheStreamsServer() throws Exception {
        // Port 18090 is StubServer.PORT, the port the class rule's server listens on.
        List<Object> heard = fetch("http://localhost:18090/live");
        assertEquals(1, heard.size());
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals(1, info.status);
        assertEquals(100, info.maxListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Stub Artist - Stub Song, Live", info.getSongTitle());
    }

    @Test
    public void failuresGiveTheUrlAndCodeThenANullResult() throws Exception {
        String[] urls = { "http://localhost:18091/stream", "http://localhost:18092/stream", "http://localhost:18093/stream" };
        // Each code pairs with the URL at the same index. For every port, the list must hold
        // onError's URL and code, followed by a null passed to onResult.
        int[] codes = { -2, -3, -1 };
        for (int i = 0; i < urls.length; i++) {
            List<Object> heard = fetch(urls[i]);
            assertEquals(3, heard.size());
            assertEquals(urls[i], heard.get(0));
            assertEquals(codes[i], heard.get(1));
            assertNull(heard.get(2));
        }
    }
}
