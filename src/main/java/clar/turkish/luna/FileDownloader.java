/*
 * Downloads files for local-broadcast listeners on IntentService's single worker thread, so
 * requests run one after another. Cancelling works by time: onStartCommand, on the main thread,
 * records a CANCEL's timestamp for its URI before the intent is queued, and the worker compares
 * each request's own TIMESTAMP with it before starting and between reads. Every broadcast carries
 * the request's extras, so listeners can tell requests apart.
 */
package clar.turkish.luna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH, one request at a time, broadcasting DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. An answer whose
 * MIME type is in extra.UNACCEPTABLE_MIME_TYPES is an ERROR and leaves no file; without
 * extra.OVERWRITE an existing file is kept and reported DOWNLOADED. action.CANCEL (FROM_URI,
 * TIMESTAMP), acted on in onStartCommand, cancels that URI's requests stamped up to TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "clar.turkish.luna.FileDownloader.action.CANCEL";
    /**
     * URI -> TIMESTAMP of its last CANCEL, written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A CANCEL without TIMESTAMP uses the current time, so it covers every request of that
            // URI stamped up to now; a later CANCEL for the same URI replaces the earlier time.
            cancelTimes.put(intent.getStringExtra("clar.turkish.luna.extra.FROM_URI"), intent.getLongExtra("clar.turkish.luna.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // CANCEL is queued too (onHandleIntent skips it), so stopSelf still ends the service after
        // the last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long time = cancelTimes.get(uri);
        // Example: a CANCEL at 2000 stops requests stamped 1500 or 2000 but not one stamped 2500,
        // so a request made after cancelling still runs. A request without TIMESTAMP counts as 0
        // and is stopped by any CANCEL of its URI.
        return time != null && time >= timestamp;
    }

    private void send(Intent request, String action, Intent broadcast) {
        broadcast.setAction(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are added last, so a request extra with the same name as
        // PROGRESS_BYTES, TOTAL_BYTES or ERROR_MESSAGE would replace that value.
        broadcast.putExtras(request);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra("clar.turkish.luna.extra.FROM_URI");
        File file = new File(intent.getStringExtra("clar.turkish.luna.extra.TO_PATH"));
        long timestamp = intent.getLongExtra("clar.turkish.luna.extra.TIMESTAMP", 0L);
        if (isCancelled(from, timestamp)) {
            send(intent, "clar.turkish.luna.FileDownloader.broadcast.CANCELLED", new Intent());
            return;
        }
        // An existing file counts as done unless OVERWRITE is set, and no connection is made.
        if (file.exists() && !intent.getBooleanExtra("clar.turkish.luna.extra.OVERWRITE", false)) {
            send(intent, "clar.turkish.luna.FileDownloader.broadcast.DOWNLOADED", new Intent());
            return;
        }
        send(intent, "clar.turkish.luna.FileDownloader.broadcast.DOWNLOADING", new Intent());
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("clar.turkish.luna.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status from 300 up, including a redirect the connection did not follow, becomes
            // an ERROR.
            if (code >= 300) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("clar.turkish.luna.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, in lower case: "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the list must hold lower-case types. The
            // check runs before the file is opened, so a rejected answer leaves no file.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Starting at 0 makes the first chunk report progress at once.
                long reported = 0;
                int n;
                // Cancellation is checked before each read of up to 8192 bytes, so a CANCEL takes
                // effect within one read.
                while (!isCancelled(from, timestamp) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two PROGRESS broadcasts a second, so the notification keeps up.
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        send(intent, "clar.turkish.luna.FileDownloader.broadcast.PROGRESS", new Intent().putExtra("clar.turkish.luna.extra.PROGRESS_BYTES", done).putExtra("clar.turkish.luna.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
            }
            // A cancelled download's partial file is deleted before CANCELLED is sent.
            if (isCancelled(from, timestamp)) {
                file.delete();
                send(intent, "clar.turkish.luna.FileDownloader.broadcast.CANCELLED", new Intent());
            } else {
                send(intent, "clar.turkish.luna.FileDownloader.broadcast.DOWNLOADED", new Intent());
            }
        } catch (IOException e) {
            // out is set only once the file is opened, so a failure before that, such as a bad
            // status or MIME type, leaves an existing file in place.
            if (out != null) {
                file.delete();
            }
            send(intent, "clar.turkish.luna.FileDownloader.broadcast.ERROR", new Intent().putExtra("clar.turkish.luna.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
