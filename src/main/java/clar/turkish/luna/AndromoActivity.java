package clar.turkish.luna;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

/**
 * Base of the app's screens: lays out, titles and colours the activity and loads its ads, then
 * closes it with a toast when this platform does not support it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLayout();
        setTitle(getActivityTitle());
        initAds();
        onColorsChanged(-1, -1);
        if (!isSupported()) {
            Toast.makeText(this, R.string.activity_not_supported, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    protected abstract String getActivityName();

    protected abstract String getActivityTitle();

    protected abstract boolean isSupported();

    /** Sets the content view; called before anything looks a view up. */
    protected abstract void applyLayout();

    /** Subclasses call this first, then load their ad. */
    public void initAds() {
    }

    /** -1 for a colour means none was given. */
    protected void onColorsChanged(int contentColor, int listColor) {
    }

    /** The entries of activity_000_classes: class names relative to the package. */
    public abstract String[] getActivityClasses();

    /** The menu setup shared by all screens, handed the screen's inflated menu. */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
