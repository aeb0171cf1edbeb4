/*
 * Turns a screen index into the label of the activity whose class name sits at that index in a
 * string array, building the component name from the app's own package name.
 */
package com.evretec.percussion.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the app's screens by their index in R.array.activity_000_classes.
 */
final class NavigationHelper {

    private NavigationHelper() {
    }

    /**
     * The manifest label of the activity named at that index, or "" when there is none.
     */
    static String getActivityTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        try {
            // Entries are class names relative to the package: an entry "ui.Main" becomes the
            // package name followed by ".ui.Main".
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A name in the array that matches no activity in the manifest gives "", the same as
            // an out-of-range index.
            return "";
        }
    }
}
