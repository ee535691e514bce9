package clar.turkish.luna;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URL -> CacheItem map of one cache file. The file (in the app's private files) is a
 * DataOutputStream sequence: per entry true, URL, status name, file name (UTF), downloaded flag,
 * playback position (int); then false.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteFinished(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told whenever the map itself deletes a file.
     */
    public DeleteListener deleteListener;
    public AudioCacheManager.StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(String url) {
        return url == null ? null : items.get(url);
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            items.putIfAbsent(url, new CacheItem());
            item = items.get(url);
        }
        return item;
    }

    public boolean contains(String url) {
        return find(url) != null;
    }

    /**
     * CacheItem.empty() for a URL not in the map.
     */
    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        CacheItem item = item(url);
        item.status = status;
        item.stale = false;
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public boolean isDownloaded(String url) {
        CacheItem item = find(url);
        return item != null && item.downloaded;
    }

    /** The URL's file when it is marked downloaded and the file is there, else null. */
    public String getDownloadedPath(String url) {
        return isDownloaded(url) && new File(getPath(url)).exists() ? getPath(url) : null;
    }

    public void setDownloaded(String url, boolean downloaded) {
        CacheItem item = item(url);
        item.downloaded = downloaded;
        item.stale = false;
    }

    public void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * The URL's file in getDirectory(), "" when it has no file name.
     */
    public String getPath(String url) {
        CacheItem item = find(url);
        if (item == null || item.fileName == null || item.fileName.length() == 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/clar.turkish.luna/audio_cache";
    }

    /**
     * A name not yet taken in getDirectory(), with the URI's extension.
     */
    public String createFileName(String uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri);
        ext = ext.length() > 0 ? "." + ext : "";
        String base = Integer.toHexString(uri.hashCode());
        String name = base + ext;
        for (int i = 1; new File(getDirectory(), name).exists(); i++) {
            name = base + "_" + i + ext;
        }
        return name;
    }

    /**
     * Adds the other map's entries, replacing this map's for the same URL.
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Adds the entries of the file (marked stale) until the task is cancelled.
     */
    public void load(Context context, String filename, CancellableTask task) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            while (!task.isCancelled() && in.readBoolean()) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                item.stale = true;
                items.put(url, item);
            }
        } finally {
            in.close();
        }
    }

    public void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeBoolean(true);
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
            out.writeBoolean(false);
        } finally {
            out.close();
        }
    }
}
