package clar.turkish.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for another cache file: SET_DOWNLOADED marks extra.KEY downloaded at
 * extra.PATH in the map of extra.AUDIO_CACHE_FILENAME (the registered one, else read from that
 * file), saves it and broadcasts SAVED with the request's extras, or CANCELLED / ERROR with KEY.
 * Started with startForegroundService, so each start goes to the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private final CancellableTask cancelToken = new CancelToken();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelToken.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"clar.turkish.luna.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("clar.turkish.luna.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("clar.turkish.luna.extra.KEY");
        Intent broadcast = new Intent("clar.turkish.luna.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.turkish.luna.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, fileName, cancelToken);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map.
                }
            }
            if (cancelToken.isCancelled()) {
                broadcast.setAction("clar.turkish.luna.AudioCacheUpdater.broadcast.CANCELLED");
            } else {
                // The path lies in the cache folder every map shares, so its name is enough.
                map.setFileName(key, new File(intent.getStringExtra("clar.turkish.luna.extra.PATH")).getName());
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, fileName);
                broadcast.setAction("clar.turkish.luna.AudioCacheUpdater.broadcast.SAVED");
                broadcast.putExtras(intent);
            }
        } catch (IOException e) {
            // ERROR is broadcast below.
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
