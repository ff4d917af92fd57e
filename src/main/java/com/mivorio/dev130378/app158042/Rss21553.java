/*
 * Feeds an RSS list screen's settings to RSSActivityBase through overridden hooks: the feed URL
 * and title from string resources, a MediaListAdapter, fixed grid and decoration numbers, a theme,
 * and the class to open for an item. onCreate sets the toolbar title and wires the swipe container
 * so a pull calls refreshFeed(true), while resetRefreshState and showRefreshing switch that same
 * SwipeRefreshLayout's spinner. The binding helper and parent checker are static, so every
 * instance of this activity shares them.
 */
package com.mivorio.dev130378.app158042;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

/**
 * Activity for presenting a scrolling list of RSS feed items
 */
public class Rss21553 extends RSSActivityBase
{
    /**
     * Created on first use by getItemBindingUtils and then kept for the life of the class.
     */
    private static ItemBindingUtils        itemBindingUtils;
    /**
     * Built once when the class loads and used only by isParentReachable.
     */
    private static MivorioActivity.ParentReachabilityChecker parentChecker  = new MivorioActivity.ParentReachabilityChecker();
    /**
     * Stays null until onCreate finds it, and stays null if the layout has no swipe_container,
     * which is why both refresh hooks check it.
     */
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Never reassigned here, so it stays true; the same flag goes to isMediaSupportEnabled and to
     * the adapter, so changing it changes both.
     */
    private boolean            pullToRefreshEnabled = true;


    /**
     * Package-visible so other code can set it; getOpenMode returns it unchanged.
     */
    int viewType = RssViewType.DEFAULT;

    @Override
    protected final int getOpenMode()
    {
        return viewType;
    }

    @Override
    protected final String getFeedUrl()
    {
        return getString(R.string.Rss21553_rss_feed_url);
    }

    @Override
    protected final boolean isMediaSupportEnabled()
    {
        return pullToRefreshEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        // The adapter is handed this activity three times, the flag above and the ratio string
        // "16:9".
        return new MediaListAdapter(this, this, this, pullToRefreshEnabled, "16:9");
    }

    @Override
    protected final String getAnalyticsType()
    {
        return "RSS";
    }

    @Override
    protected final String getAnalyticsTitle()
    {
        return getString(R.string.Rss21553_activity_title);
    }

    @Override
    protected final void resetRefreshState()
    {
        if (swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    protected final void showRefreshing()
    {
        if (swipeRefresh != null)
        {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize()
    {
        return 4.0f;
    }

    @Override
    protected int getDecorationType()
    {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public ItemBindingUtilsBase getItemBindingUtils()
    {
        // The null check makes the first call create the helper; later calls, from any instance,
        // get that same object.
        if (itemBindingUtils == null)
        {
            itemBindingUtils = new ItemBindingUtils();
        }

        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns()
    {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize()
    {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize()
    {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape()
    {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait()
    {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize()
    {
        return 180f;
    }

    @Override
    protected int getLayoutMinSpans()
    {
        return 4;
    }

    @Override
    protected int getLayoutStyle()
    {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from the activity_000_classes string array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass()
    {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent()
    {
        // The up intent is built for this same class through AppInfo.createIntent.
        return AppInfo.createIntent(this, Rss21553.class);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected final int getThemeResourceId()
    {
        return R.style.ActivityTheme_Rss21553;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Rss21553_activity_title);

        // The lookup runs only after super.onCreate; a layout without this id gives null, and
        // pull-to-refresh is then left unwired.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        if (swipeRefresh != null)
        {
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public final void onRefresh()
                {
                    // Passes true on every user pull, since this listener is the only caller
                    // shown.
                    Rss21553.this.refreshFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The list menu is inflated before the base handles the menu, and the base's result is
        // what is returned.
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        boolean result = super.onCreateOptionsMenu(menu);

        return result;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView()
    {
        // The rss_main layout should contain swipe_container, or the refresh hooks above do
        // nothing.
        setContentView(R.layout.rss_main);
    }
}
