package com.mivorio.dev130378.app158042;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * One page per cursor row. getItem moves the cursor to the page's row before createFragment.
 */
public abstract class CursorFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    /** Shows newCursor's rows and returns the previous cursor, not closed. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getItemPosition(Object object) {
        // Rows may have moved: rebuild every page
        return POSITION_NONE;
    }
}
