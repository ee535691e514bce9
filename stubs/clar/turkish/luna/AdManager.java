package clar.turkish.luna;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: it shows no ads and does
 * nothing.
 */
final class AdManager {

    static void loadInto(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
