/*
 * Puts the detail screen in a WebViewPager, with one RSSContentFragment per item row. The adapter
 * turns each row into a fragment from its title, link, content text and relative publish date. The
 * options menu offers the refresh entry only if links open in-app and the current item has a link.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    /**
     * Reads the link at the pager's current item; an empty cursor or a missing pager counts as no
     * link.
     */
    @Override
    protected final int getOptionsMenuRes() {
        // Set menu based on whether item link is empty or not
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if(cursor != null && pager != null) {
            if(cursor.moveToPosition(pager.getCurrentItem()))
                link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
        }

        int menuResId;
        // In-app mode with a link at the current item uses the full menu; browser mode or a
        // missing link uses the menu without refresh.
        if(!openLinkInApp || link == null || link.equals(""))
            menuResId = R.menu.rss_content_options_menu_no_refresh;
        else
            menuResId = R.menu.rss_content_options_menu;

        return menuResId;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected final ViewPager createPager() {
        // The cast requires the layout's pager view to be a WebViewPager.
        return (WebViewPager)findViewById(R.id.pager);
    }

    @Override
    protected final CursorFragmentPagerAdapter createPagerAdapter() {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    /**
     * An empty array means no parent class names are declared here.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return new String[] { };
    }

    public final class ContentPagerAdapter extends CursorFragmentPagerAdapter {
        public ContentPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            // The columns read here must be in the loader's projection.
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            // Uses content, then description, then summary, so an item with only a summary still
            // shows text.
            String content = getContentText(cursor);
            String dateString = "";
            String pubDateString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            // An empty or unparseable pubdate leaves the date string empty rather than failing.
            if (pubDateString != null && !pubDateString.equals("")) {
                Date pubDate = DateUtils.parseDate(pubDateString);
                Date currentDate = new Date();
                dateString = "";
                if (pubDate != null)
                    dateString = DateUtils.formatRelative(pubDate, currentDate);
            }
            return RSSContentFragment.newInstance(title, link, content, dateString, openLinkInApp);
        }
    }
}
