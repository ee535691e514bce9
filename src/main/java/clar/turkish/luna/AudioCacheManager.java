package clar.turkish.luna;

/**
 * The audio cache as its clients see it (AudioCacheService implements it).
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
