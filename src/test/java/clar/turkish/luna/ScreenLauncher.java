/*
 * Launches the Audio531605 screen under Robolectric with services bound, then prints the action
 * bar title, the text of the music controls and each laid-out row. texts() walks a view tree depth
 * first: visible text views add their text in brackets, other leaf views add their content
 * description in parentheses, and hidden views and their children add nothing.
 */
package clar.turkish.luna;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start command (see README): launches Audio531605 under Robolectric and prints what
 * the screen shows. Left out of the test suite; run with -Dtest=ScreenLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {
    @Test
    public void launch() {
        AppHost host = new AppHost().bindServices();
        Audio531605 activity = Robolectric.buildActivity(Audio531605.class).setup().get();
        host.run();
        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount() counts only laid-out rows, so rows outside the visible area are not
        // printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }
    }

    private static String texts(View view) {
        // A missing or not-visible view, and all its children, print nothing.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        } else if (view.getContentDescription() != null) {
            out.append("(").append(view.getContentDescription()).append(")");
        }
        return out.toString();
    }
}
