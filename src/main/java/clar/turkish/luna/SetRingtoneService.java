/*
 * Handles one request at a time on the IntentService worker thread. setRingtone picks the folder
 * and MediaStore flag from the type, copies the track there through open, inserts a MediaStore row
 * and makes it the default. onHandleIntent then turns the outcome into a local broadcast that
 * carries only its action, so only receivers registered with LocalBroadcastManager in this process
 * get it.
 */
package clar.turkish.luna;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type (RINGTONE_TYPE: 1 ringtone,
 * 2 notification, 4 alarm). Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri uri = null;
        try {
            // A missing item extra gives null and fails inside setRingtone; a missing type falls
            // back to ringtone.
            uri = setRingtone((AudioItem) intent.getParcelableExtra("clar.turkish.luna.SetRingtoneService.AUDIO_ITEM"),
                    intent.getStringExtra("clar.turkish.luna.SetRingtoneService.AUDIO_FOLDER"),
                    intent.getIntExtra("clar.turkish.luna.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        } catch (Exception e) {
            // reported as ERROR
        }
        // A thrown exception or a null insert result leaves uri null, so the ERROR action is sent.
        Intent result = new Intent(uri != null ? "clar.turkish.luna.SetRingtoneService.RINGTONE_SET"
                : "clar.turkish.luna.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The new MediaStore entry, made the default of type; null when it could not be added. */
    private Uri setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Ringtone is the fallback: any type other than notification or alarm copies into
        // Ringtones and sets IS_RINGTONE.
        String dir = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            dir = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            dir = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        File destDir = Environment.getExternalStoragePublicDirectory(dir);
        // The result of mkdirs is not checked; if the folder still does not exist, opening the
        // output throws and the request ends as ERROR.
        destDir.mkdirs();
        // The file takes the last segment of the track's url as its name, so a track with the same
        // name replaces an earlier copy, since FileOutputStream truncates.
        File file = new File(destDir, Uri.parse(item.url).getLastPathSegment());
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; try-with-resources closes both streams
            // even when a read or write throws.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(flag, true);
        // getContentUriForPath chooses the MediaStore audio table that fits the file's path.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri != null) {
            // The default changes only once the row exists; with a null uri this is skipped and
            // onHandleIntent reports ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        return uri;
    }

    /** The bundled asset, the cached download, or else the network. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Local tracks are read from the app's assets under folder, the only place folder is used.
        if (item.isLocal()) {
            return getAssets().open(folder + "/" + item.url);
        }
        // A track already in the audio cache is read from its downloaded file; with no map or no
        // entry, it is streamed from its url.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        String path = map != null ? map.getDownloadedPath(item.url) : null;
        return path != null ? new FileInputStream(path) : new URL(item.url).openStream();
    }
}
