package clar.turkish.luna;

/**
 * One URL's entry in an AudioCacheMap: its status, its file's name in the cache folder, whether
 * that file is downloaded, and the playback position.
 */
public class CacheItem {
    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public Status status = Status.NONE;
    public String fileName = "";
    /**
     * Read from a cache file and not yet confirmed: setting the status or the downloaded flag
     * clears it.
     */
    public boolean stale;
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
