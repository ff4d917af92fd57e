/*
 * A RecyclerView that lets go of its adapter each time it leaves a window. The three constructors
 * only pass through to RecyclerView.
 */
package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the superclass detach. Passing true lets the recycler remove and recycle
        // its existing views, so after reattaching nothing shows until an adapter is set again.
        swapAdapter(null, true);
    }
}
