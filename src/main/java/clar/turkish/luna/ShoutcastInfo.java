package clar.turkish.luna;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A Shoutcast server's stream status from its 7.html page. */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String description = "";

    /** The song title, "" when none. */
    String getDescription() {
        return description;
    }

    /** The one shared instance standing for no info; the activity compares it by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html list (current listeners, status, peak, max, unique listeners, bitrate, song
     * title, which may hold commas); null when the page holds none.
     */
    static ShoutcastInfo parse(String html) {
        Matcher m = BODY.matcher(html);
        String[] f = m.find() ? m.group(1).split(",", 7) : new String[0];
        if (f.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(f[0].trim());
            info.online = Integer.parseInt(f[1].trim());
            info.peakListeners = Integer.parseInt(f[2].trim());
            info.maxListeners = Integer.parseInt(f[3].trim());
            info.uniqueListeners = Integer.parseInt(f[4].trim());
            info.bitrate = Integer.parseInt(f[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.description = f[6];
        return info;
    }
}
