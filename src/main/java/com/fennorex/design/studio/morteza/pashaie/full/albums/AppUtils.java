package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;

/**
 * The app's label, named when a screen has nothing else to name.
 */
final class AppUtils {
    private AppUtils() {
    }

    /**
     * The string id of the app's label.
     */
    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId) {
        if (appNameResId != 0) {
            return context.getString(appNameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
