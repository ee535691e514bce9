package clar.turkish.luna;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Tells whether an activity can run here: it needs its own manifest entry.
 */
final class PlatformSupport {

    /** The activity's manifest entry, or null when it isn't declared. */
    static ActivityInfo getSupportInfo(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
