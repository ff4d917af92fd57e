package com.mivorio.dev130378.app158042;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The application's name and the screens' titles.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The calling screen's title resource, else the app's. */
    public static int getTitleResId(Activity activity) {
        try {
            int labelRes = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
            if (labelRes != 0) {
                return labelRes;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the app's label
        }
        return getAppNameResId(activity);
    }

    public static Intent createIntent(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }
}
