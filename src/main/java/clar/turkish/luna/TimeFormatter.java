package clar.turkish.luna;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

    /** m:ss, or h:mm:ss from an hour up. */
    static String formatTime(int millis) {
        int s = millis / 1000;
        return s < 3600 ? String.format(Locale.US, "%d:%02d", s / 60, s % 60)
                : String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
