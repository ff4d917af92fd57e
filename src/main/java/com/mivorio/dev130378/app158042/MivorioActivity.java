/*
 * Sets up each screen in a fixed order: an optional theme from the ThemeResourceId extra, the
 * subclass's setContentView() hook, then the toolbar with Up when isParentReachable() allows, then
 * an ad hook one second later. After creation it resolves the primary and toolbar text colours for
 * onToolbarSwatchReady, and Up goes to the first loadable class named by
 * getParentClassNamesArray().
 */
package com.mivorio.dev130378.app158042;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: applies the theme, sets the content view through the setContentView() hook,
 * sets up the toolbar with Up to the parent screen, and calls the toolbar colour and ad hooks.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";
    private static final long AD_LOAD_DELAY = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra("ThemeResourceId", 0);
        if (theme != 0) {
            // The theme must be set before super.onCreate and the content view, or views inflate
            // with the manifest theme.
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar, or isToolbarEnabled() returning false, skips the
            // action bar setup and leaves Up off.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        Log.d(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        // The isFinishing check skips the ad hook for a screen closed within the second; the post
        // itself is not removed, so the runnable still runs once.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_LOAD_DELAY);
    }

    /**
     * The swatch hook runs once the subclass has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // Either colour is passed as -1 when its attribute does not resolve.
        int color = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(color, themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId)) : -1);
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void setToolbarTitle(CharSequence title) {
        setTitle(title);
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOptions) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only navigates here when a parent class loads; otherwise the default handling
            // runs.
            Class<?> parent = findParent(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance in the task,
                // closing screens above it, rather than stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private static Class<?> findParent(String[] classNames) {
        // Names are tried in order and the first that loads wins; failures only log a warning, and
        // if none loads the result is null.
        for (String name : classNames) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "No parent class " + name);
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent screen to go Up to.
     */
    public static class ParentReachabilityChecker {
        public ParentReachabilityChecker() {
        }

        public boolean isReachable(Activity activity, String flavour) {
            // Reachable means the same lookup Up uses finds a parent class, so this agrees with
            // onOptionsItemSelected.
            return activity instanceof MivorioActivity
                    && findParent(((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }
    }
}
