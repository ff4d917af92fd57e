/*
 * Builds a card grid for subclass screens: onCreate finds R.id.recycler after the superclass's
 * onCreate, sizes a GridLayoutManager from the screen width and the subclass's span limits, may
 * add an even gap around each card, and then installs the subclass's adapter, which swapCursor
 * later feeds with a new cursor.
 */
package com.mivorio.dev130378.app158042;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose layout holds a RecyclerView (R.id.recycler) shown as a grid of cards. Items per
 * row: the screen width over the minimum span size, at most the orientation's maximum (0 = none).
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    /**
     * Set once in onCreate; swapCursor reaches the adapter only through this field.
     */
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();
    protected abstract float getDecorationSize();
    protected abstract int getDecorationType();
    public abstract ItemBindingUtilsBase getItemBindingUtils();
    protected abstract int getLayoutColumns();
    protected abstract boolean getLayoutMatchNaturalSpanSize();
    protected abstract float getLayoutMaxSpanSize();
    protected abstract int getLayoutMaxSpansLandscape();
    protected abstract int getLayoutMaxSpansPortrait();
    protected abstract float getLayoutMinSpanSize();
    protected abstract int getLayoutMinSpans();
    protected abstract int getLayoutStyle();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        Configuration config = getResources().getConfiguration();
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        // Width over minimum span size, truncated: 360 dp over 120 gives 3; a minimum of 0 or less
        // gives 1.
        int spans = getLayoutMinSpanSize() > 0 ? (int) (config.screenWidthDp / getLayoutMinSpanSize()) : 1;
        // A cap of 0 or less means no cap; with a cap of 2, the 3 above becomes 2.
        if (maxSpans > 0)
            spans = Math.min(spans, maxSpans);
        // A screen narrower than one minimum span gives 0 columns (100 dp over 120), so at least 1
        // is kept.
        recycler.setLayoutManager(new GridLayoutManager(this, Math.max(spans, 1)));

        if (getDecorationType() == 1) {
            // Converts the gap from dp to pixels: 8 at density 2.0 is 16.
            final int gap = Math.round(getDecorationSize() * getResources().getDisplayMetrics().density);
            recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(gap, gap, gap, gap);
                }
            });
        }

        adapter = createAdapter();
        recycler.setAdapter(adapter);
    }

    /**
     * Casts the adapter, so createAdapter must have returned a MediaListAdapter, and onCreate must
     * have run first.
     */
    void swapCursor(Cursor cursor) {
        ((MediaListAdapter) adapter).swapCursor(cursor);
    }
}
