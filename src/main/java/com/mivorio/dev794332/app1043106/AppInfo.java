/*
 * Resolves the app's display name. getAppNameId returns the manifest label's resource id, and
 * getAppName reads that id or, for 0, asks the package manager for the label.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;

/**
 * The application's name, as the manifest's label gives it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the application label, 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name from the given resource id, or the application label when the id is 0. */
    public static String getAppName(Context context, int nameId) {
        if (nameId != 0) {
            return context.getString(nameId);
        }
        // getApplicationLabel also returns a label that the manifest gives as a literal string
        // rather than a resource.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
