/*
 * Holds one playlist track and its parcel form. The type string decides the kind through isLocal
 * and isDownloadable, and through the StreamInfo the constructor builds from it, which feeds
 * isStream. Equality compares url, title, description and type, while the hash uses only url, so
 * equal items always hash alike.
 */
package clar.turkish.luna;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its type string is "local" (an asset under the playlist's folder),
 * "remote" (a file on the network that can be cached) or "live" (a live stream).
 */
public class AudioItem implements Parcelable {
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String type;
    public StreamInfo streamInfo;

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: the four constructor fields first, then
            // artist, album and year; changing one side without the other shifts every later
            // field.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        // Live-ness is fixed here from type; a later change to the public type field does not
        // update streamInfo.
        this.streamInfo = new StreamInfo("live".equals(type));
    }

    public boolean isLocal() {
        return "local".equals(this.type);
    }

    public boolean isStream() {
        // Remote files and live streams count as streams; a local asset, or an item with a null or
        // other type, does not.
        return this.isDownloadable() || this.streamInfo.isLive();
    }

    public boolean isDownloadable() {
        return "remote".equals(this.type);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls are the same item; otherwise equals decides, and it returns false for a null
        // b.
        return (a != null) ? a.equals(b) : (b == null);
    }

    public static AudioItem emptyItem() {
        return new AudioItem(null, null, null, null);
    }

    /** Trimmed, without a trailing slash; compare the results ignoring case. */
    public static String normalizeUrl(String url) {
        String result = url.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(this.url, other.url) && TextUtils.equals(this.title, other.title)
                && TextUtils.equals(this.description, other.description) && TextUtils.equals(this.type, other.type);
    }

    @Override
    public int hashCode() {
        // Only url is hashed, which agrees with equals because equal items share their url; an
        // item without a url hashes to 0.
        return (this.url != null) ? this.url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // streamInfo is not written; createFromParcel rebuilds it from type through the
        // constructor.
        out.writeString(this.url);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.type);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
    }

    /** What is known of the source's stream. */
    public static class StreamInfo {
        private final boolean live;

        public StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return this.live;
        }
    }
}
