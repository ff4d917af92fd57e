/*
 * Drives the feed screens the way a user reaches them: HomeActivityTest.open yields the intent of
 * a start-screen entry, the screen is built from it, and the RssService it starts is run at once
 * on the test thread. A list is read only after polling, with sleeps and main-looper idles, until
 * the adapter holds the expected count. Most tests run against the stub server on port 18090,
 * which is started per test and stopped afterwards. The failing-feed test runs without it, and the
 * detail test with no items builds its own intent.
 */
package com.mivorio.dev130378.app158042;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** The feed screens as the start screen opens them, against the stub feed. */
@RunWith(RobolectricTestRunner.class)
public class RssScreensTest {
    /**
     * Left null by tests that run with no stub server, hence the check in stopServer.
     */
    private StubServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null)
            server.stop();
    }

    @Test
    public void listShowsTheFeedItemsNewestFirstAndUpGoesBackToTheStartScreen() throws Exception {
        server = StubServer.start();
        RecyclerView list = openList("News feed", Rss21552.class);
        // The undated item is stamped with the refresh time, so it is the newest
        assertEquals("Second item, no date, no guid", title(list, 0));
        // The dated stub item follows the undated one.
        assertEquals("First item", title(list, 1));

        Rss21552 screen = (Rss21552) list.getContext();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up from the list starts the start screen.
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshAddsTheNewFeedItemOnce() throws Exception {
        server = StubServer.start();
        RecyclerView list = openList("Podcast feed", Rss21553.class);
        // The test expects the stub server to add the posted item to the feed it serves, so the
        // next fetch returns three items.
        post("<item><title>Third item</title><guid>item-3</guid><link>http://localhost:18090/3</link>"
                + "<pubDate>Tue, 03 Jan 2023 10:00:00 +0000</pubDate></item>");

        shadowOf((Rss21553) list.getContext()).clickMenuItem(R.id.refresh);
        runFeedService();
        // Exactly three rows: the refresh added the new item and did not duplicate the two already
        // stored.
        waitFor(list, 3);
        assertEquals("Second item, no date, no guid", title(list, 0));
        // Newest first: the Jan 3 item sits before the Jan 2 "First item".
        assertEquals("Third item", title(list, 1));
        assertEquals("First item", title(list, 2));
    }

    @Test
    public void openedItemShowsInTheDetailScreenAndShareSendsItsLink() throws Exception {
        server = StubServer.start();
        RecyclerView list = openList("News feed", Rss21552.class);
        // Row 1 is "First item", the stub item with full HTML content.
        holder(list, 1).itemView.performClick();

        Intent intent = shadowOf((Rss21552) list.getContext()).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());
        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        // The detail pager must hold both items and show index 1, the position of the tapped row.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return detail.pagerAdapter.getCount() == 2 && detail.pager.getCurrentItem() == 1;
            }
        });
        // Returns the fragment the pager already holds at index 1, whose page the next lines
        // inspect.
        Fragment shown = (Fragment) detail.pagerAdapter.instantiateItem(detail.pager, 1);
        ExtendedWebView page = (ExtendedWebView) shown.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Full <b>HTML</b> body"));
        assertEquals("News feed", detail.getTitle().toString());

        shadowOf(detail).clickMenuItem(R.id.share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share text is the item's title and link joined by ": ".
        assertEquals("First item: http://localhost:18090/page.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDetailScreenWithNoItemsSharesNothingAndWithNoUpIntentUpClosesIt() throws Exception {
        // Built directly rather than from a list, so the screen is opened with no up target, and
        // channel 1 has no stored items.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RSSClassicContentActivity.class);
        intent.putExtra("CHANNELID", 1L);
        intent.putExtra("OPEN_LINK_IN_APP", true);
        final RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the pager's cursor has loaded, even though it is empty.
                return detail.pagerAdapter.getCursor() != null;
            }
        });
        // Rebuilds the menu now that the empty cursor is known, so the share check below sees its
        // state.
        detail.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(detail).clickMenuItem(R.id.share);
        // With no items, share starts nothing.
        assertNull(shadowOf(detail).getNextStartedActivity());
        shadowOf(detail).clickMenuItem(android.R.id.home);
        // With no up target, up closes the screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void failingFeedStillStopsTheSpinner() throws Exception {
        // No stub server: the feed URL refuses the connection
        Intent intent = HomeActivityTest.open("News feed");
        Rss21552 screen = Robolectric.buildActivity(Rss21552.class, intent).setup().get();
        runFeedService();

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The refresh action's spinner view is collapsed after the failed fetch.
        assertFalse(toolbar.getMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());
        // The refresh is over: a new one can start
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // A new refresh starts another service, which would not happen if the first were still
        // counted as running.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /**
     * Checks that the entry opens the expected screen class, runs its first fetch and waits for
     * the two stub items.
     */
    private static RecyclerView openList(String entry, Class<? extends RSSActivityBase> screenClass) throws Exception {
        Intent intent = HomeActivityTest.open(entry);
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        RSSActivityBase screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        runFeedService();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        waitFor(list, 2);
        return list;
    }

    /** Runs the RssService the screen started, on this thread. */
    private static void runFeedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RssService.class.getName(), intent.getComponent().getClassName());
        // Calling onHandleIntent directly makes the fetch and its inserts finish before this
        // returns.
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
        // Delivers what the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(final RecyclerView list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == count;
            }
        });
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each time. The final
     * assert fails the test if the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * Lays the list out at 1080 by 4000 so the rows under test are bound:
     * findViewHolderForAdapterPosition returns null for a row not laid out.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) holder(list, position).itemView.findViewById(R.id.rss_title)).getText().toString();
    }

    /**
     * Sends the item to the stub feed URL; the stub must answer 200.
     */
    private static void post(String item) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18090/feed.xml").openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(item.getBytes("UTF-8"));
        out.close();
        assertEquals(200, connection.getResponseCode());
    }
}
