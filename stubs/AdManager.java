package com.mivorio.dev130378.app158042;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The ad container is emptied and hidden,
 * so the screens run as they would without an ad.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void loadAdsWithOptions(Activity activity, LinearLayout container, AdSettings.AdPlacement placement,
            boolean suppressAdmob) {
        loadContentAd(activity, container);
    }

    public static void refresh() {
    }
}
