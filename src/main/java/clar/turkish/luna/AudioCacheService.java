/*
 * Keeps the download state of cached audio items for one named cache file and drives the separate
 * loader, saver, updater and downloader services that read, write and fill it. Callers start
 * downloads, deletions, loads and saves through startDownload, deleteCache, loadCache, saveCache
 * or the onStartCommand actions. Each worker reports back through a local broadcast, which one of
 * the four inner receivers matches against loaderFileName, saverFileName, currentFileName or
 * pendingDownloads before the service rebroadcasts its own AudioCache events. Maps are shared
 * through a static registry keyed by cache file name. A download counter keeps the service in the
 * foreground, and when it falls to zero the map is saved if it changed since the last confirmed
 * save.
 */
package clar.turkish.luna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started Android service that owns currentMap, the map for currentFileName, and answers
 * AudioCacheManager queries from it. Most queries return a neutral value (false, "", or an empty
 * CacheItem) when currentMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Name of the cache file that currentMap belongs to. The downloader receiver compares each
     * report's AUDIO_CACHE_FILENAME with it to decide whether a download is current, and saves and
     * loads requested without a name fall back to it. It stays empty until setCurrentFile sets it.
     */
    String currentFileName = "";

    /**
     * Number of downloads started by startDownload and not yet finished, cancelled or failed. Each
     * finishing path subtracts one and clamps at zero, and reaching zero triggers saveIfChanged
     * and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by hasUnsavedChanges.
     * lastChangeTime moves on every item status change and after each accepted load, while
     * lastSaveTime moves only when the saver confirms a save of saverFileName. Example: a change
     * at 5000 after a save at 4000 stays unsaved until the next SAVED report.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs whose downloads this service started or saw begin. The set is kept null rather than
     * empty: every remover sets it back to null once the last key goes, and isPending treats null
     * as nothing pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Cache file waiting for a load. Any saver outcome for saverFileName starts loadCache on it,
     * and loadCache or a matching LOADED report clears it.
     */
    private String queuedLoadFileName = "";

    /**
     * Forwards the outcome of a map's file deletion. A success becomes an AudioCache DELETED
     * broadcast, and a failure becomes an ERROR broadcast carrying the localized
     * unable_to_delete_file text with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteFinished(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Exists from construction, before onCreate runs. onCreate replaces it only when it is null or
     * the AudioCacheMap.EMPTY instance, and then attaches itemListener.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Optional outside listener. When it is non-null, it is called with the same key and status
     * after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Installed as statusListener on whichever map becomes current. It stamps lastChangeTime so
     * that the next saveIfChanged writes the map, then rebroadcasts the item key and the status as
     * STATUS_CHANGE.
     */
    private AudioCacheManager.StatusListener itemListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("clar.turkish.luna.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // status.name() sends the enum constant's name, such as "DOWNLOADING", so a receiver
            // reads it back with valueOf on the same enum.
            intent.putExtra("clar.turkish.luna.extra.STATUS", status.name());
            intent.putExtra("clar.turkish.luna.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Delivers intents only to receivers registered in this process. All outgoing AudioCache
     * events go through it, and worker reports reach the receivers below only if they are sent
     * through it as well.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered once in onCreate behind its null check, and
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Name of the cache file the loader is working on, or "" when there is none. CANCELLED,
     * FILE_NOT_FOUND and ERROR reports for any other name are ignored unless they are merge loads,
     * and loadCache refuses to restart the same name.
     */
    private String loaderFileName;
    /**
     * Name of the file the saver is writing, or "". startSave skips a second save of the same name
     * while it is set, and saver reports for other names are ignored.
     */
    private String saverFileName;
    
    /**
     * Process-wide registry from cache file name to map. Because it is static, it is shared by
     * every instance and survives onDestroy. registerMap creates it lazily, and startSave
     * registers a map under its name just before starting the saver, whose intent carries only
     * that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Handles the loader's LOADED, CANCELLED, FILE_NOT_FOUND and ERROR reports. A MERGE_AND_DELETE
     * load folds a second file into the current map and removes that file. Any other LOADED report
     * is taken up only when it names currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("clar.turkish.luna.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
                // A LOADED report with a missing or empty name does nothing.
                if ((fileName != null) && (fileName.length() > 0))
                {
                    if (intent.getBooleanExtra("clar.turkish.luna.extra.MERGE_AND_DELETE", false))
                    {
                        // Merge the loaded map into the current one, then delete its file.
                        if (!fileName.equals(AudioCacheService.this.currentFileName))
                        {
                            // getMap looks fileName up in the static registry. A null result, or a
                            // name equal to currentFileName, makes this report a no-op.
                            AudioCacheMap map = AudioCacheService.getMap(fileName);
                            if (map != null)
                            {
                                map.deleteListener = AudioCacheService.this.mapListener;
                                map.statusListener = AudioCacheService.this.itemListener;
                                // The old current map's entries are merged into the loaded map,
                                // which then replaces it. The identity check keeps a map from
                                // being merged into itself.
                                if ((map != AudioCacheService.this.currentMap) && (AudioCacheService.this.currentMap != null)) {
                                    map.mergeFrom(AudioCacheService.this.currentMap);
                                }
                                AudioCacheService.this.currentMap = map;
                                // The merged map is registered under currentFileName, not
                                // fileName, so the current file now owns the merged entries;
                                // fileName's own registry entry is removed below.
                                AudioCacheService.registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.currentMap);
                                // getFileStreamPath resolves fileName inside the app's private
                                // files directory. The file is deleted on a background task and
                                // the result is ignored; markNotFound then flags the name in
                                // preferences either way.
                                File file = AudioCacheService.this.getFileStreamPath(fileName);
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public final void onComplete(boolean deleted) {}
                                    }).execute(absolutePath);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fileName);
                                }
                                // lastChangeTime is stamped because the merged map now differs
                                // from what was last saved for currentFileName. The LOADED event
                                // names fileName, the file that was merged in.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(fileName);
                                return;
                            }
                        }
                    }
                    else if (fileName.equals(AudioCacheService.this.currentFileName))
                    {
                        // With merge true, setCurrentFile reuses the registered map for this name
                        // and merges the previous current map into it. If no map is registered, it
                        // creates an empty one and calls loadCache, which returns at once while
                        // loaderFileName still names this file; clearing loaderFileName before
                        // this call would let that path start a second load.
                        AudioCacheService.this.setCurrentFile(fileName, true);
                        if (fileName.equals(AudioCacheService.this.queuedLoadFileName)) {
                            AudioCacheService.this.queuedLoadFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loaderFileName = "";
                    }
                }
                return;
            }
            if ("clar.turkish.luna.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loaderFileName)))
                {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loaderFileName = "";
                }
                return;
            }
            if ("clar.turkish.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
                // For a merge load, a missing file is only recorded as not found in preferences,
                // and no event is sent.
                if (intent.getBooleanExtra("clar.turkish.luna.extra.MERGE_AND_DELETE", false))
                {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loaderFileName)))
                {
                    // broadcastError sends an AudioCache ERROR with an empty FILE extra, so
                    // listeners learn of a failure without a name.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loaderFileName = "";
                }
                return;
            }
            if ("clar.turkish.luna.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
                // Errors from merge loads are dropped without any event.
                if ((!intent.getBooleanExtra("clar.turkish.luna.extra.MERGE_AND_DELETE", false)) && (fileName != null) && (fileName.equals(AudioCacheService.this.loaderFileName)))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loaderFileName = "";
                }
            }
        }
    }
    
    /**
     * Handles the saver's SAVED, CANCELLED and ERROR reports for saverFileName. Each one clears
     * saverFileName, which lets startSave run again for that name, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("clar.turkish.luna.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.saverFileName)))
                {
                    // Only a confirmed save moves lastSaveTime. After a cancel or an error the
                    // change stays unsaved, so the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("clar.turkish.luna.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("clar.turkish.luna.extra.FILENAME", fileName);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.saverFileName = "";
                    if ((AudioCacheService.this.queuedLoadFileName != null) && (AudioCacheService.this.queuedLoadFileName.length() > 0))
                    {
                        // loadCache itself clears the queue when it starts this name, so the
                        // following assignment only matters when loadCache skipped the name
                        // because the same load was already in flight.
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
                return;
            }
            if ("clar.turkish.luna.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.saverFileName)))
                {
                    // broadcastCancelled sends the same AudioCache CANCELLED event for loads and
                    // for saves; listeners can only tell them apart by FILENAME.
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.saverFileName = "";
                    if ((AudioCacheService.this.queuedLoadFileName != null) && (AudioCacheService.this.queuedLoadFileName.length() > 0))
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
                return;
            }
            if ("clar.turkish.luna.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.saverFileName)))
                {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.saverFileName = "";
                    if ((AudioCacheService.this.queuedLoadFileName != null) && (AudioCacheService.this.queuedLoadFileName.length() > 0))
                    {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadFileName);
                        AudioCacheService.this.queuedLoadFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles reports from the updater, which FileDownloaderReceiver starts for downloads whose
     * cache file is not the current one. For a key counted as pending, the report ends that
     * download in the counter; other keys only produce the DOWNLOADED event.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("clar.turkish.luna.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("clar.turkish.luna.extra.KEY");
                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("clar.turkish.luna.extra.PATH");
                    // The autoplay PendingIntent is fired before the bookkeeping, and a
                    // PendingIntent that was already cancelled is ignored.
                    if (intent.getBooleanExtra("clar.turkish.luna.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("clar.turkish.luna.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Pending keys count toward activeDownloads. Example: with two downloads
                    // active, the first SAVED leaves 1, and the second reaches 0, which saves the
                    // current map if it changed and drops the foreground notification.
                    if (AudioCacheService.this.isPending(key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            // stopForeground(true) also removes the progress notification, which
                            // is posted under the same id.
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }
            if ("clar.turkish.luna.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("clar.turkish.luna.extra.KEY");
                // Cancels and errors for keys that are not pending change nothing and send no
                // event.
                if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPending(key)))
                {
                    if (AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("clar.turkish.luna.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("clar.turkish.luna.extra.KEY");
                if ((key != null) && (key.length() > 0) && (AudioCacheService.this.isPending(key)))
                {
                    if (AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads -= 1;
                    if (AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader reports. A report concerns this service when its AUDIO_CACHE_FILENAME
     * equals currentFileName or its FROM_URI is already in currentMap. The status of that item in
     * currentMap then follows the download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // startDownload sets this name to currentFileName as it was at that moment. A download
            // started before a switch of cache file therefore no longer counts as current.
            String fileName = intent.getStringExtra("clar.turkish.luna.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            if ((fileName != null) && (fileName.equals(AudioCacheService.this.currentFileName))) {
                isCurrentFile = true;
            }
            if ("clar.turkish.luna.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("clar.turkish.luna.extra.FROM_URI");
                // The URI is also added to pendingDownloads here; adding a key the set already
                // holds leaves it unchanged.
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentFile) || (AudioCacheService.this.currentMap.contains(fromUri))))
                {
                    String toPath = intent.getStringExtra("clar.turkish.luna.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("clar.turkish.luna.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("clar.turkish.luna.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("clar.turkish.luna.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("clar.turkish.luna.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("clar.turkish.luna.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if ((isCurrentFile) || (AudioCacheService.this.currentMap.contains(fromUri)))
                    {
                        String toPath = intent.getStringExtra("clar.turkish.luna.extra.TO_PATH");
                        // The downloaded flag is set before the status changes, so anything
                        // triggered by the status change already finds the flag set.
                        AudioCacheService.this.currentMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("clar.turkish.luna.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("clar.turkish.luna.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // isPending must be read before the removal below, which would make it
                        // false; a report for the current file always counts as pending.
                        boolean wasPending = (isCurrentFile) || (AudioCacheService.this.isPending(fromUri));
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasPending)
                        {
                            AudioCacheService.this.activeDownloads -= 1;
                            if (AudioCacheService.this.activeDownloads <= 0)
                            {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This branch also runs when the URI was found in currentMap above, so such a
                    // download updates both currentMap and the other cache file through the
                    // updater.
                    if (!isCurrentFile)
                    {
                        // The download belongs to another cache file; let the updater record it there.
                        String toPath = intent.getStringExtra("clar.turkish.luna.extra.TO_PATH");
                        // File name, URI and path must all be non-empty; otherwise the other cache
                        // file is not updated.
                        if ((fileName != null) && (!fileName.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty()))
                        {
                            // The updater receives all of the downloader's extras, including
                            // AUTOPLAY and AUTOPLAY_INTENT, plus the three values it needs under
                            // its own keys. ContextCompat.startForegroundService calls
                            // startForegroundService on Android O and later, and startService on
                            // earlier versions.
                            Intent updateIntent = new Intent("clar.turkish.luna.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("clar.turkish.luna.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("clar.turkish.luna.extra.KEY", fromUri);
                            updateIntent.putExtra("clar.turkish.luna.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("clar.turkish.luna.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("clar.turkish.luna.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentFile) || (AudioCacheService.this.currentMap.contains(fromUri))))
                {
                    // Missing extras read as 0. The values are narrowed to int for setProgress, so
                    // sizes above 2,147,483,647 bytes wrap.
                    long progressBytes = intent.getLongExtra("clar.turkish.luna.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("clar.turkish.luna.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("clar.turkish.luna.extra.TO_PATH");
                    // The notification shows the file part of TO_PATH, cut at the last '/' or,
                    // failing that, the last '\\'. For example, "cache/audio/abc.mp3" shows
                    // "abc.mp3", and a path with neither separator is shown whole.
                    String displayName = "";
                    if (toPath != null)
                    {
                        displayName = toPath;
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            displayName = toPath.substring(index + 1);
                        }
                    }
                    // The shared builder keeps this content text for later builds until
                    // startDownload resets it to "". Notifying under the foreground id replaces
                    // the notification that startForeground posted.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("clar.turkish.luna.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("clar.turkish.luna.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentFile) || (AudioCacheService.this.currentMap.contains(fromUri))))
                {
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    // Unlike in the updater receiver, a current-file report ends a counted
                    // download even when its key was never pending.
                    if ((isCurrentFile) || (AudioCacheService.this.isPending(fromUri)))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("clar.turkish.luna.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("clar.turkish.luna.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && ((isCurrentFile) || (AudioCacheService.this.currentMap.contains(fromUri))))
                {
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // The downloader's message travels in the FILE extra of the ERROR event; when
                    // there is none, broadcastError sends an empty FILE instead.
                    String errorMessage = intent.getStringExtra("clar.turkish.luna.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("clar.turkish.luna.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("clar.turkish.luna.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }
                    if ((isCurrentFile) || (AudioCacheService.this.isPending(fromUri)))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads -= 1;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Registers map under fileName, or removes the entry when map is null, since ConcurrentHashMap
     * rejects null values. A null or empty name does nothing, and the registry is created on first
     * use.
     */
    public static void registerMap(String fileName, AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null)
            {
                cacheMaps.put(fileName, map);
                return;
            }
            cacheMaps.remove(fileName);
        }
    }
    
    
    /**
     * Returns null for a null or empty name, when no map has been registered yet, or when the name
     * has no entry.
     */
    public static AudioCacheMap getMap(String fileName){
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        return null;
    }
    
    /**
     * The flag is stored as "notfound_" plus the file name in the private preferences
     * "AudioCacheService". apply() writes it asynchronously.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * True when a status change or an accepted load happened after the last confirmed save. Both
     * stamps start at 0, so a fresh service has nothing unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }
    
    /**
     * Reads the flag written by markNotFound. fileName must not be null, and an empty name always
     * reads false.
     */
    static boolean isNotFound(Context context, String fileName){
        boolean notFound = false;
        if (fileName.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }
    
    /**
     * Built once and reused, so values set on it, such as the content text and progress from
     * PROGRESS reports, carry into later notifications. It posts to the "audio_cache" channel that
     * onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    final void broadcastError(){
        Intent intent = new Intent();
        intent.setAction("clar.turkish.luna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("clar.turkish.luna.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Saves currentMap under whatever name is given, so the same map can be written to a different
     * file. startSave skips the request for an empty name or a name already being saved.
     */
    final void saveCache(String fileName){
        startSave(fileName, currentMap);
    }
    
    /**
     * Writes currentMap to currentFileName only after a change newer than the last confirmed save.
     */
    private void saveIfChanged(){
        if (hasUnsavedChanges())
        {
            startSave(currentFileName, currentMap);
        }
    }
    
    /**
     * The saver receives only the file name, so the map is registered under that name first.
     * saverFileName is set before the service starts so that the saver's reports are accepted and
     * a repeated request is skipped.
     */
    private void startSave(String fileName, AudioCacheMap map){
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && (!fileName.equals(saverFileName)))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(fileName, map);
            intent.putExtra("clar.turkish.luna.extra.FILENAME", fileName);
            saverFileName = fileName;
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }
    
    public final void setProgress(String key, int progress){
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }
    
    public final void setItemStatus(String key, CacheItem.Status status){
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }
    
    /**
     * DOWNLOADED carries the source URI and the local path. It is sent both for downloads into
     * currentMap and for downloads the updater recorded in another file.
     */
    final void broadcastDownloaded(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("clar.turkish.luna.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("clar.turkish.luna.extra.FROM_URI", fromUri);
        intent.putExtra("clar.turkish.luna.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Switches the current cache file. A registered map for fileName is reused and rewired to this
     * service's listeners, and with merge true the previous current map's entries are merged into
     * it. Without one, an empty map is created, registered, and filled by a load that reports back
     * later through AudioCacheLoaderReceiver.
     */
    final void setCurrentFile(String fileName, boolean merge){
        AudioCacheMap map = getMap(fileName);
        if (map == null)
        {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = itemListener;
            registerMap(fileName, currentMap);
            loadCache(fileName);
        }
        else
        {
            map.deleteListener = mapListener;
            map.statusListener = itemListener;
            if ((merge) && (currentMap != null) && (map != currentMap)) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // currentFileName changes last. The LOADED report for a load started above arrives later
        // and is accepted only if this name is still current.
        currentFileName = fileName;
    }
    
    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started. Returns false when there is no map, the URI is null or empty, or no
     * network is available. Only the started case counts toward activeDownloads and puts the
     * service in the foreground.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(uri)) {
            return true;
        }
        if ((currentMap != null) && (uri != null) && (uri.length() > 0))
        {
            // With overwrite false and the URI marked downloaded, the file on disk decides the
            // outcome. A marked entry whose file is gone falls through and is downloaded again.
            if ((!overwrite) && (currentMap.isDownloaded(uri)))
            {
                String path = currentMap.getPath(uri);
                if (new File(path).exists())
                {
                    currentMap.setStatus(uri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("clar.turkish.luna.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("clar.turkish.luna.extra.FROM_URI", uri);
                    intent.putExtra("clar.turkish.luna.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtil.isAvailable())
            {
                currentMap.setStatus(uri, CacheItem.Status.QUEUED);
                // mkdirs creates the cache directory and any missing parents. The map chooses the
                // target file name, so TO_PATH below is the same path the map reports later.
                new File(currentMap.getDirectory()).mkdirs();
                String fileName = currentMap.createFileName(uri);
                currentMap.setFileName(uri, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("clar.turkish.luna.extra.FROM_URI", uri);
                intent.putExtra("clar.turkish.luna.extra.TO_PATH", currentMap.getPath(uri));
                intent.putExtra("clar.turkish.luna.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("clar.turkish.luna.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download so that the receiver can later
                // tell whether the download still belongs to the current map.
                intent.putExtra("clar.turkish.luna.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("clar.turkish.luna.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("clar.turkish.luna.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("clar.turkish.luna.extra.OVERWRITE", false);
                // text/html responses are listed as unacceptable for this audio request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("clar.turkish.luna.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Counted and in the foreground only here, where the downloader starts, so the
                // early returns above leave no count for a finishing path to take back.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads += 1;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }
    
    public final boolean requestDownload(String uri){
        return startDownload(uri, false, false, null);
    }
    
    /**
     * Returns true when the URI is marked downloaded and a network is available, whatever then
     * happens to the file. An existing file is deleted on a background task and its flag is
     * cleared only if that succeeds; a missing file has its flag cleared at once; an empty path
     * leaves the entry unchanged. Without a network or without the downloaded mark, it returns
     * false.
     */
    public final boolean deleteCache(final String uri)
    {
        if ((currentMap != null) && (uri != null) && (uri.length() > 0) && (NetworkUtil.isAvailable()) && (currentMap.isDownloaded(uri)))
        {
            final String path = currentMap.getPath(uri);
            if ((path != null) && (path.length() > 0))
            {
                if (new File(path).exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public final void onComplete(boolean deleted)
                        {
                            if (deleted)
                            {
                                // On success the entry is reset to not downloaded with status
                                // READY, and DELETED reports the URI and the removed path.
                                AudioCacheService.this.currentMap.setDownloaded(uri, false);
                                AudioCacheService.this.currentMap.setStatus(uri, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(uri, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                currentMap.setDownloaded(uri, false);
                currentMap.setStatus(uri, CacheItem.Status.READY);
            }
            return true;
        }
        return false;
    }
    
    public final CacheItem getItem(String key)
    {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }
    
    public final boolean hasItem(String key){
        if (currentMap != null) {
            return currentMap.contains(key);
        }
        return false;
    }
    
    public final boolean isDownloaded(String key){
        return (currentMap != null) && (currentMap.isDownloaded(key));
    }
    
    /**
     * A null key is never pending.
     */
    final boolean isPending(String key){
        return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
    }
    
    /**
     * ArraySet is a compact set suited to a few entries. It is created on first use and dropped
     * again when its last key is removed.
     */
    private void addPendingDownload(String key){
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    
    public final String getPath(String key){
        if (currentMap != null) {
            return currentMap.getPath(key);
        }
        return "";
    }
    
    public final void setDownloadedFlag(String key, boolean downloaded){
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }
    
    /**
     * LOADED names the file that was just loaded; after a merge, that is the merged-in file rather
     * than currentFileName.
     */
    final void broadcastLoaded(String fileName){
        Intent intent = new Intent();
        intent.setAction("clar.turkish.luna.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("clar.turkish.luna.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String fileName){
        Intent intent = new Intent();
        intent.setAction("clar.turkish.luna.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("clar.turkish.luna.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String fromUri, String toPath){
        Intent intent = new Intent();
        intent.setAction("clar.turkish.luna.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("clar.turkish.luna.extra.FROM_URI", fromUri);
        intent.putExtra("clar.turkish.luna.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Unlike broadcastError, this ERROR event names the item in FILE and carries a readable text
     * in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMessage){
        Intent intent = new Intent();
        intent.setAction("clar.turkish.luna.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("clar.turkish.luna.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("clar.turkish.luna.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Starts AudioCacheLoader for fileName unless the name is empty or that same load is already
     * in flight. Only one name is tracked, so loading another file replaces loaderFileName, and
     * the first load's CANCELLED, FILE_NOT_FOUND and ERROR reports are then ignored.
     */
    final void loadCache(String fileName){
        if ((fileName == null) || (fileName.length() <= 0) || (fileName.equals(loaderFileName))) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("clar.turkish.luna.extra.FILENAME", fileName);
        loaderFileName = fileName;
        startService(intent);
        if (fileName.equals(queuedLoadFileName)) {
            queuedLoadFileName = "";
        }
    }
    
    @Override
    public IBinder onBind(Intent intent){
        // Each bind returns a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }
    
    /**
     * Creates the notification channel, registers the four receivers with their actions and
     * CATEGORY_DEFAULT, and resets the loader and saver names. The channel id must match the
     * "audio_cache" id used by getNotificationBuilder.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance makes no sound, and secret visibility hides the notification on the
            // lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the static AudioCacheMap.EMPTY instance is swapped for a new one, so the
        // listener below is never set on that static instance.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
        {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = itemListener;
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("clar.turkish.luna.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("clar.turkish.luna.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("clar.turkish.luna.FileDownloader.broadcast.PROGRESS");
            filter.addAction("clar.turkish.luna.FileDownloader.broadcast.CANCELLED");
            filter.addAction("clar.turkish.luna.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("clar.turkish.luna.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("clar.turkish.luna.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("clar.turkish.luna.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            saverFileName = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("clar.turkish.luna.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("clar.turkish.luna.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("clar.turkish.luna.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("clar.turkish.luna.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loaderFileName = "";
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("clar.turkish.luna.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("clar.turkish.luna.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("clar.turkish.luna.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    
    /**
     * Receivers are unregistered before the final saveIfChanged, so the saver's SAVED report for
     * that save is no longer received here. saverFileName was already cleared, so startSave is not
     * blocked by an unfinished save of the same file. A map still held in the static registry
     * stops calling back into this instance once its listeners are cleared.
     */
    @Override
    public void onDestroy(){
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null)
        {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }
    
    /**
     * Every branch returns START_NOT_STICKY, so the system does not recreate the service after a
     * kill. The intent and its action are dereferenced without null checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        String action = intent.getAction();
        // START and SET_ITEM only get the service started and do no further work.
        if (action.equals("clar.turkish.luna.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("clar.turkish.luna.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFileName. With ONLY_IF_CHANGED
            // true, the save is skipped when nothing changed since the last confirmed save.
            if (((fileName == null) || (fileName.length() <= 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            if ((!intent.getBooleanExtra("clar.turkish.luna.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges()))
            {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("clar.turkish.luna.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("clar.turkish.luna.extra.FILENAME");
            // As with saves, an empty or missing FILENAME falls back to currentFileName when that
            // name is set.
            if (((fileName == null) || (fileName.length() <= 0)) && (currentFileName != null) && (currentFileName.length() > 0))
            {
                loadCache(currentFileName);
                return START_NOT_STICKY;
            }
            loadCache(fileName);
            return START_NOT_STICKY;
        }
        if (action.equals("clar.turkish.luna.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("clar.turkish.luna.AudioCache.action.DOWNLOAD"))
        {
            // Missing OVERWRITE and AUTOPLAY extras read as false. A missing URI makes
            // startDownload return false without doing anything.
            String uri = intent.getStringExtra("clar.turkish.luna.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("clar.turkish.luna.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("clar.turkish.luna.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("clar.turkish.luna.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("clar.turkish.luna.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("clar.turkish.luna.extra.FROM_URI");
            // The result of deleteCache is dropped; outcomes reach listeners only through the
            // DELETED or ERROR broadcasts.
            deleteCache(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }
    
    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound; onRebind is not overridden here, so that call keeps the default behavior.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
}
