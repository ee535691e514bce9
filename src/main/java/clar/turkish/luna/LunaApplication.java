package clar.turkish.luna;

import android.app.Application;

/**
 * The app's Application: sets up NetworkUtil before any component runs.
 */
public class LunaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
    }
}
