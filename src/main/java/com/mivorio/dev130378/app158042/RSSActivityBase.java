/*
 * Shows the item list for one RSS feed, keeps its channel row current, and opens or shares items.
 * onCreate and onResume read the feed URL, register a receiver for the "starting" broadcast and
 * call refreshFeed. refreshFeed inserts the channel, sets channelId and, unless the last update is
 * under five minutes old, registers a response receiver and starts RssService. When a processed
 * broadcast for the same URL arrives, the response receiver stops the animation, unregisters
 * itself and stamps last_update. onPause undoes all of this: both receivers are dropped, the
 * animation is cleared and the service is stopped.
 */
package com.mivorio.dev130378.app158042;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses supply the feed URL, open mode, detail class, theme and refresh UI; this class does
 * the rest and stays the loader's callback target.
 */
public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks,
        MediaListAdapter.OnItemOpenListener, MediaListAdapter.OnItemShareListener {
    // Intent actions
    public static final String ACTION_FEED_STARTING = "com.mivorio.dev130378.app158042.intent.action.FEED_STARTING";
    /**
     * Both actions are matched by comparing the intent's "URL" extra with this activity's feedUrl,
     * so broadcasts for other feeds are ignored.
     */
    public static final String ACTION_FEED_PROCESSED = "com.mivorio.dev130378.app158042.intent.action.FEED_PROCESSED";

    // Item Action modes
    public static final class ItemAction {
        /**
         * getOpenMode must return one of these three values; onItemOpen does nothing for any other
         * value.
         */
        public static final int ACTION_DETAIL         = 1;
        public static final int ACTION_OPEN_IN_APP    = 2;
        public static final int ACTION_OPEN_BROWSER   = 3;

        private static final int[] actionValues = { ACTION_DETAIL, ACTION_OPEN_IN_APP, ACTION_OPEN_BROWSER };

        /**
         * Returns a copy, so a caller that changes the array cannot alter the modes seen by
         * others.
         */
        public static int[] values() {
            return actionValues.clone();
        }

        /**
         * Protected, so the class is only instantiated from this package or a subclass.
         */
        protected ItemAction() {

        }
    }

    /**
     * Registered by refreshFeed for ACTION_FEED_PROCESSED only while a refresh is in flight;
     * receiving the final broadcast ends that refresh.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String feedUrl = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);

            // A STARTING action skips the URL check and goes straight to the animation; any other
            // action must match the URL and carry STARTING=false to finish the refresh.
            if(!intent.getAction().equals(ACTION_FEED_STARTING)) {
                // A missing URL extra is treated as a broadcast for another feed.
                if (feedUrl == null || !feedUrl.equals(RSSActivityBase.this.feedUrl))
                    return;

                // With STARTING=true the branch falls through and the animation is started
                // instead.
                if (!starting) {
                    stopRefreshAnimation();
                    unregisterResponseReceiver();

                    // Update refresh time
                    String lastUpdate = DateUtils.getCurrentDateString();
                    ContentResolver cr = getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put("last_update", lastUpdate);
                    // Overwrites the empty marker that refreshFeed wrote, so the five-minute
                    // throttle starts counting from now.
                    cr.update(FeedContract.ChannelsContract.CONTENT_URI, cv, "_id=?",
                        new String[] { channelId + "" });
                    return;
                }
            }

            // Show refresh indicator
            startRefreshAnimation();
        }
    }

    /**
     * Lives from onCreate or onResume until onPause, so the indicator also appears for refreshes
     * that this activity did not start.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String notificationFeedUrl = intent.getStringExtra("URL");

            if(notificationFeedUrl == null || !notificationFeedUrl.equals(feedUrl))
                return;

            // Start refresh animation
            startRefreshAnimation();
        }
    }

    private RSSStartReceiver startReceiver;
    private RSSResponseReceiver responseReceiver;
    /**
     * Per instance, set in onCreate. Both receivers
     * compare against this value.
     */
    private String feedUrl;
    /**
     * -1 means no title is set; onCreate then looks one up, and a subclass may assign its own
     * value before that.
     */
    int titleResId = -1;
    /**
     * Stays -1 until refreshFeed finds the channel row; the loader and the detail intent both use
     * it.
     */
    private long channelId = -1;
    /**
     * Set when the animation is requested before the menu exists; onCreateOptionsMenu checks it
     * and expands the item once the menu is there.
     */
    private boolean refreshPending;
    private MenuItem refreshItem;

    /**
     * The null check makes repeat calls from onCreate and onResume register only one receiver.
     */
    private void registerStartReceiver() {
        if(startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_FEED_STARTING);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, intentFilter);
        }
    }

    // Launches appropriate activity to view item details
    @Override
    public final void onItemOpen(Cursor cursor, int position) {
        // A negative position is ignored, so the cursor is only read for a real row.
        if(position >= 0) {
            String url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;
            // Only the two detail modes build an intent; browser mode opens the link at once and
            // leaves intent null.
            switch (getOpenMode()) {
                case ItemAction.ACTION_OPEN_BROWSER:
                    // Devices with no app for the URL show a short toast and are not sent to a
                    // crash.
                    try { LinkOpener.openUrl(this, url); } catch(ActivityNotFoundException ex) { Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show(); }
                    break;

                case ItemAction.ACTION_DETAIL:
                    intent = new Intent(this, getDetailActivityClass());
                    // CLEAR_TOP reuses an existing detail activity in the task rather than
                    // stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case ItemAction.ACTION_OPEN_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
            }

            // These extras are read by RSSContentActivity.onCreate; POSITION and CHANNELID let it
            // reload the same rows and open at the tapped item.
            if(intent != null) {
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppInfo.getAppName(this, titleResId));
                intent.putExtra("SUPPRESS_ADMOB", true);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", getThemeResourceId());

                // Show detail activity
                try {
                    // If the detail activity can't be started, the tap is silently dropped.
                    ActivityLauncher.launch(this, intent);
                } catch (ActivityNotFoundException ex) {
                }
            }
        }
    }

    // Shares the link of a specific item
    @Override
    public final void onItemShare(Cursor cursor, int position) {
        if(position >= 0) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String text = (title == null || title.equals("")) ? link : title + ": " + link;
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

            // The chooser lets the user pick the sharing app each time.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }
    }

    /**
     * fromRefreshAction is true when the user taps refresh; that bypasses the five-minute throttle
     * and skips showRefreshing, because the menu item gives the feedback.
     */
    public final void refreshFeed(boolean fromRefreshAction) {
        // A response receiver that still exists means a refresh is in flight, so a second one is
        // not started; an empty URL has nothing to fetch.
        if(responseReceiver != null || feedUrl == null || feedUrl.equals("")) return;

        // Insert the channel for this feed
        boolean refresh = false;
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("title", feedUrl);
        cv.put("link", feedUrl);
        // The row's title and link are both the URL; the returned Uri is queried below and its id
        // becomes channelId.
        Uri uri = cr.insert(FeedContract.ChannelsContract.CONTENT_URI, cv);

        String lastUpdate = DateUtils.getCurrentDateString();
        Cursor c = cr.query(uri, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            // If the query yields no row, channelId keeps its old value and refresh stays false.
            channelId = ContentUris.parseId(uri);

            // An empty, missing or unparseable last_update always triggers a refresh.
            if(!fromRefreshAction) {
                String previousLastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
                if (previousLastUpdate != null && !previousLastUpdate.equals("")) {
                    Date lastUpdateDate = DateUtils.parseDate(previousLastUpdate);
                    if (lastUpdateDate != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(lastUpdateDate);
                        // Example: with a last update at 10:00 the limit is 10:05, so at 10:03
                        // compareTo is positive and nothing happens, while at 10:07 it is negative
                        // and the feed refreshes.
                        cal.add(Calendar.MINUTE, 5);
                        lastUpdateDate = cal.getTime();
                        Date currentDate = DateUtils.parseDate(lastUpdate);
                        // If the current time can't be parsed, the -1 default lets the refresh go
                        // ahead.
                        int compareResult = -1;
                        if (lastUpdateDate != null && currentDate != null)
                            compareResult = lastUpdateDate.compareTo(currentDate);

                        if (compareResult < 0)
                            refresh = true;
                    } else
                        refresh = true;
                } else
                    refresh = true;
            } else {
                refresh = true;
            }

        }
        if (c != null)
            c.close();

        // The response receiver is registered before the service starts, so a quick broadcast is
        // not lost.
        if (refresh) {
            if(!fromRefreshAction) {
                showRefreshing();
            }

            // Register for feed responses
            IntentFilter intentFilter = new IntentFilter(ACTION_FEED_PROCESSED);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            responseReceiver = new RSSResponseReceiver();
            registerReceiver(responseReceiver, intentFilter);

            // Mark channel as updating
            cv = new ContentValues();
            // An empty last_update marks the channel as updating; the response receiver writes the
            // real time once the feed has been processed.
            cv.put("last_update", "");
            cr.update(FeedContract.ChannelsContract.CONTENT_URI, cv, "_id=?", new String[] { channelId + "" });

            // Start service
            Intent intent = new Intent(this, RssService.class);
            // RssService gets the URL, the channel id from above and whether media is supported.
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            intent.putExtra("MEDIA_SUPPORT", isMediaSupportEnabled());
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
            startService(intent);
        } else {
            // Without a refresh no broadcast is expected, so the receiver is cleared.
            unregisterResponseReceiver();
        }
    }

    // Overrideable methods

    protected abstract String getFeedUrl();
    protected abstract int getOpenMode();
    protected abstract boolean isMediaSupportEnabled();
    protected abstract String getAnalyticsType();
    protected abstract String getAnalyticsTitle();
    /**
     * Called from stopRefreshAnimation so the subclass can undo what showRefreshing displayed.
     */
    protected abstract void resetRefreshState();
    protected abstract void showRefreshing();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getAnalyticsTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    protected abstract Class<?> getDetailActivityClass();

    protected abstract Intent getUpIntent();

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    protected abstract int getThemeResourceId();

    /**
     * Safe to call repeatedly: the null check and the reset to null make every call after the
     * first do nothing.
     */
    protected final void unregisterResponseReceiver() {
        if(responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Before onCreateOptionsMenu has run there is no menu item, so the request is stored in
     * refreshPending.
     */
    protected final void startRefreshAnimation() {
        if(refreshItem == null)
            refreshPending = true;
        else {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
    }

    /**
     * Clears the pending flag too, so a stopped refresh is not replayed when the menu is created
     * later.
     */
    protected final void stopRefreshAnimation() {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        resetRefreshState();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before registerStartReceiver and refreshFeed, because both depend on the
        // feed URL.
        feedUrl = getFeedUrl();

        // Only looks up a title if a subclass has not already set titleResId.
        if(titleResId == -1)
            titleResId = AppInfo.getTitleResId(this);

        registerStartReceiver();
        // refreshFeed runs before initLoader so that channelId is set when onCreateLoader builds
        // its selection.
        refreshFeed(false);

        // Content loader
        if(feedUrl != null && !feedUrl.equals("")) {
            // With no feed URL no loader is started and the list stays empty.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        // Load the ads
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] CONTENT_PROJECTION = { "_id", "title", "summary", "description", "content", "link",
            "media_link", "pubdate", "_data", "thumb" };

        // Lists only items whose channel_id equals the id refreshFeed found; while it is still -1,
        // no rows are expected to match.
        String[] selectionArgs = new String[] { Long.toString(channelId) };
        return new CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI,
                CONTENT_PROJECTION, "channel_id = ?", selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save reference to refresh menu item
        refreshItem = menu.findItem(R.id.refresh);
        // Replays an animation that was requested before the menu existed.
        if(refreshPending)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ads
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Only loader id 1 exists here; its cursor goes to swapCursor.
        Cursor c = (Cursor)data;
        switch(loader.getId()) {
            case 1:
                swapCursor(c);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the old cursor when the loader resets.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Passes true, so a manual refresh ignores the five-minute limit; a refresh that
                // is still running makes the call do nothing.
                refreshFeed(true);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both receivers are dropped while paused; onResume registers them again and calls
        // refreshFeed.
        if(startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        stopRefreshAnimation();

        Intent intent = new Intent(this, RssService.class);
        // Stops the feed service, so no refresh keeps running while the screen is paused.
        stopService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume the five-minute throttle in refreshFeed keeps quick returns from fetching
        // again.
        registerStartReceiver();
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
