package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager that lets a wide page scroll sideways before a swipe turns the page.
 */
public class WebViewPager extends ViewPager {
    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ExtendedWebView)
            return ((ExtendedWebView) v).canScrollHorizontalDirection(-dx);
        return super.canScroll(v, checkV, dx, x, y);
    }
}
