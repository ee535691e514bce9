package clar.turkish.luna;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes and the colours derived from them.
 */
final class ThemeUtils {

    /** The resource id the context's theme gives attr, 0 when none. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    static Context createThemeContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's accent colour. */
    static int toReadableColor(Context context) {
        return resolveColor(context, R.attr.colorAccent);
    }

    /** color mixed half and half with the theme's primary text colour. */
    static int blendWith(Context context, int color) {
        return ColorUtils.blendARGB(color, resolveColor(context, android.R.attr.textColorPrimary), 0.5f);
    }

    /** The colour the theme gives attr (a colour state list gives its default), 0 when none. */
    static int resolveColor(Context context, int attr) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            return 0;
        }
        return tv.resourceId != 0 ? ContextCompat.getColor(context, tv.resourceId) : tv.data;
    }
}
