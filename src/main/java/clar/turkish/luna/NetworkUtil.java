/*
 * Keeps one ConnectivityManager in a static field set by init, which must run before isAvailable
 * or isMetered; LunaApplication.onCreate calls it first.
 */
package clar.turkish.luna;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Network state from the ConnectivityManager of the application context given by init at the
 * app's start.
 */
public final class NetworkUtil {
    private static ConnectivityManager connectivityManager;

    public static void init(Context context) {
        // Using the application context keeps this static field from holding an activity.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isMetered() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
    }
}
