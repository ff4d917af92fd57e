/*
 * Shows a feed's items in a ViewPager and starts at the item picked in the list. onCreate reads
 * the extras sent by the list screen, builds the pager and adapter through subclass hooks and
 * starts loader 1. When the loader finishes, its cursor goes to the adapter and the pager jumps to
 * the start position. The share menu item sends the current item's title and link as plain text.
 */
package com.mivorio.dev130378.app158042;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Subclasses supply the pager, the adapter and the menu resource.
 */
public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    protected ViewPager pager;
    protected CursorFragmentPagerAdapter pagerAdapter;
    /**
     * The title from the list screen; shown in the toolbar and used as the analytics title.
     */
    String feedTitle = "";
    boolean openLinkInApp = false;
    int selectedIndex = -1;
    /**
     * Stays 0 when the intent has no extras, and becomes -1 when it has extras but no CHANNELID.
     */
    private long channelId = 0;

    /**
     * Set from the POSITION extra, which defaults to 0, and applied to the pager after each load.
     */
    private int initialPosition = -1;
    private boolean suppressAdmob;
    private boolean suppressAds;
    private Intent upIntent;
    private boolean onlyShowItemsInFeed = false;

    /**
     * Example: null content and description "Hi" give "Hi"; all three empty gives "", never null.
     */
    protected static String getContentText(Cursor cursor) {
        String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
        if(content == null || content.equals(""))
            content = cursor.getString(cursor.getColumnIndexOrThrow("description"));

        // Summary is the last fallback; a null result becomes "", so callers always get a string.
        if(content == null || content.equals("")) {
            content = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
            if(content == null)
                content = "";
        }
        return content;
    }

    protected abstract CursorFragmentPagerAdapter createPagerAdapter();
    protected abstract ViewPager createPager();
    protected abstract int getOptionsMenuRes();
    @Override
    protected String getActivityTitleForAnalytics() {
        return feedTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get extras
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            initialPosition = extras.getInt("POSITION", 0);
            // The list screen sends its channelId, so this screen queries the same rows.
            channelId = extras.getLong("CHANNELID", -1);
            feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdmob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            // When present, Up launches this intent instead of finishing the activity.
            upIntent = (Intent)extras.getParcelable("UP_INTENT");
            onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // A missing title extra gives null here, which is changed to "" so the toolbar and
        // analytics get a string.
        if(feedTitle == null)
            feedTitle = "";

        setToolbarTitle(feedTitle);

        // Set up the pager
        pager = createPager();
        // Keeps two pages alive on each side of the current one.
        pager.setOffscreenPageLimit(2);

        pagerAdapter = createPagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Start loading data
        getSupportLoaderManager().initLoader(1, null, this);

        // SUPPRESS_ADS skips the ad entirely; SUPPRESS_ADMOB is passed on to the ad loader.
        if(!suppressAds) {
            // Load the ad
            LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadAdsWithOptions(this, ll, AdSettings.AdPlacement.CONTENT, this.suppressAdmob);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] CONTENT_PROJECTION = { "_id", "title", "summary", "description", "content", "link",
            "media_link", "pubdate", "_data", "thumb" };

        String channelIdString = Long.toString(channelId);
        String[] selectionArgs = new String[] { channelIdString };
        String selection = "channel_id = ?";
        // The filter is only added if a refresh date is stored under this channel id; otherwise
        // every item in the channel is listed.
        if(onlyShowItemsInFeed) {
            SharedPreferences rssRefreshDates = getSharedPreferences("com.mivorio.dev130378.app158042.RssRefreshDates", 0);
            String lastUpdate = null;
            if(rssRefreshDates != null) {
                lastUpdate = rssRefreshDates.getString(channelIdString, null);
            }
            // Example: for channel 7 with a stored date D, the query becomes "channel_id = ? AND
            // last_update >= ?" with arguments "7" and D.
            if(lastUpdate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[] { channelIdString, lastUpdate };
            }
        }
        return new CursorLoader(this, FeedContract.ItemsContract.CONTENT_URI,
                CONTENT_PROJECTION, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The subclass picks the menu resource, for example by whether the current item has a
        // link.
        getMenuInflater().inflate(getOptionsMenuRes(), menu);

        // Add share button
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        // The share item is added in code, so no menu resource needs to declare it.
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad
        if(!suppressAds) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
            AdManager.loadAdsWithOptions(this, ll, AdSettings.AdPlacement.CONTENT, this.suppressAdmob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor c = (Cursor)data;

        switch(loader.getId()) {
            case 1:
                // Update pager adapter
                if(pagerAdapter != null)
                    pagerAdapter.swapCursor(c);

                // Without animation, the pager jumps to the start position every time the loader
                // delivers a cursor.
                if(pager != null)
                    pager.setCurrentItem(initialPosition, false);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Update pager adapter
        pagerAdapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // With no up intent, Up simply finishes this screen.
                if(upIntent != null) {
                    ActivityLauncher.launch(this, upIntent);
                    return true;
                }
                // Without an up intent, Up closes this screen
                finish();
                return true;

            case R.id.share: {
                int currentIndex = this.pager.getCurrentItem();
                String url = "";
                String text = "";

                Intent sendIntent = null;
                Cursor cursor = pagerAdapter.getCursor();
                // Needs a valid page and a non-empty cursor; otherwise no intent is built and the
                // tap does nothing.
                if (currentIndex >= 0 && cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(currentIndex);
                    text = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    if (text == null)
                        text = "";
                    url = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                    sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    if (!text.equals(""))
                        text += ": ";
                    text += url;
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                }
                // Starts ACTION_SEND directly, so the system decides how to pick the app that
                // handles it.
                if (sendIntent != null)
                    startActivity(sendIntent);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    // Page change callbacks
    @Override
    public final void onPageSelected(int position) {
    }

    /**
     * These page listeners are empty and final, so subclasses cannot react to page changes here.
     */
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int position) {
    }
}
