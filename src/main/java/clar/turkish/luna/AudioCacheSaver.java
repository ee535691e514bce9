package clar.turkish.luna;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered for extra.FILENAME to that file and broadcasts
 * SAVED, CANCELLED (no map registered) or ERROR with the file name. Started with
 * startForegroundService, so each start goes to the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground on the "audio_cache" channel that AudioCacheService
     * creates, with one notification id per service class.
     */
    static void goForeground(Service service) {
        service.startForeground(service.getClass().getName().hashCode(), new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String result = "clar.turkish.luna.AudioCacheSaver.broadcast.SAVED";
        if (map == null) {
            result = "clar.turkish.luna.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                map.save(this, fileName);
            } catch (IOException e) {
                result = "clar.turkish.luna.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("clar.turkish.luna.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
