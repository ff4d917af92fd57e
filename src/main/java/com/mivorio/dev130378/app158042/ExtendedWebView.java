/*
 * A nested-scrolling web view that can say whether its content may still move left or right, by
 * comparing the scroll offset with the scrollable span.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {
    public ExtendedWebView(final Context context) {
        super(context);
    }

    public ExtendedWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public final boolean canScrollHorizontalDirection(final int direction) {
        final int webViewHorizontalScrollOffset = computeHorizontalScrollOffset();
        // The span left to scroll is range minus extent; for example, range 1500 and extent 1000
        // give 500. A span of 0 means the page fits, so no direction scrolls.
        final int webViewHorizontalScrollRange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (webViewHorizontalScrollRange == 0)
            return false;
        if (direction < 0) {
            return webViewHorizontalScrollOffset > 0;
        } else {
            // Zero and positive directions land here, and the test stops one pixel short of the
            // end: with a span of 500, an offset of 499 already reports no room.
            return webViewHorizontalScrollOffset < webViewHorizontalScrollRange-1;
        }
    }
}
