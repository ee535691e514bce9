/*
 * Loads an audio cache map from the file named in the FILENAME extra on the IntentService worker
 * thread, registers it with AudioCacheService, and reports LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR through a local broadcast that copies the request's extras. A CANCEL intent is caught in
 * onStartCommand on the main thread: it cancels the token of the load in progress and stops the
 * service without queueing anything.
 */
package clar.turkish.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because onHandleIntent sets it on the worker thread while onStartCommand and
     * onDestroy cancel it on the main thread.
     */
    private volatile CancellableTask cancellableTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service stops is cancelled through its token.
        if (this.cancellableTask != null) {
            this.cancellableTask.cancel();
            this.cancellableTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcast;
        String filename = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
        // A missing or empty filename skips loading and falls through to the ERROR broadcast.
        if ((filename != null) && (filename.length() > 0)) {
            // Each request gets a new token, and onStartCommand cancels the one in flight. The
            // load keeps its own, so onDestroy clearing the field does not break it.
            CancellableTask cancellableTask = new CancelToken();
            this.cancellableTask = cancellableTask;
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.load(this, filename, cancellableTask);
                if (!cancellableTask.isCancelled()) {
                    // The map is registered only when the load finished uncancelled; a cancelled
                    // map is dropped.
                    AudioCacheService.registerMap(filename, map);
                    broadcast = new Intent();
                    broadcast.setAction("clar.turkish.luna.AudioCacheLoader.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // Copying the request's extras lets receivers match the broadcast to their
                        // request.
                        broadcast.putExtras(intent.getExtras());
                    }
                    this.broadcaster.sendBroadcast(broadcast);
                } else {
                    broadcast = new Intent();
                    broadcast.setAction("clar.turkish.luna.AudioCacheLoader.broadcast.CANCELLED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcast.putExtras(intent.getExtras());
                    }
                    broadcast.putExtra("clar.turkish.luna.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcast);
                }
                return;
            } catch (FileNotFoundException e) {
                broadcast = new Intent();
                broadcast.setAction("clar.turkish.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                    this.broadcaster.sendBroadcast(broadcast);
                } else {
                    this.broadcaster.sendBroadcast(broadcast);
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a missing filename or for any other IOException.
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("clar.turkish.luna.AudioCacheLoader.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null) {
            this.broadcaster.sendBroadcast(errorBroadcast);
        } else {
            errorBroadcast.putExtras(intent.getExtras());
            this.broadcaster.sendBroadcast(errorBroadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && (action.equals("clar.turkish.luna.AudioCacheLoader.action.CANCEL"))) {
                // Cancels the token held by the load in progress; onHandleIntent checks that token
                // once load returns.
                if (this.cancellableTask != null) {
                    this.cancellableTask.cancel();
                }
                this.stopSelf();
                // A CANCEL is not queued as a load.
                return START_NOT_STICKY;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
