package clar.turkish.luna;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in activity_000_classes, from their manifest entries.
 */
final class ActivityTitles {

    /** The label of the activity at index, or the application's label when there is none. */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: the application's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
