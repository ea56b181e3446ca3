/*
 * Looks up the app's display name in two steps: callers take the label's resource id first, then
 * getAppName reads that string or, when the id is 0, loads the label through the package manager.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;

/**
 * The app's label, for share texts.
 */
public class AppInfoHelper {
    /** The string resource of the app's label, or 0 when the label is plain text. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return resId != 0 ? context.getString(resId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
