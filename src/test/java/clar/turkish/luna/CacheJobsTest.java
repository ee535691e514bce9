/*
 * Tests the audio cache end to end under Robolectric. A local HTTP server serves fixed-size
 * bodies, AppHost hands started intents to AudioCacheService, FileDownloader and AudioCacheLoader,
 * and a local broadcast receiver records the cache's broadcasts. setUp writes a saved playlist of
 * four remote items and makes AsyncTasks run inline; launch builds the screen, settles its
 * services and clears the recorded events, so each test checks only broadcasts it caused. Tests
 * drive the cache through context menu items, through intents sent straight to the service, or
 * through AudioCacheMap itself. They then check files, statuses, the download notification and
 * saved maps.
 */
package clar.turkish.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Issue 7: downloading to the audio cache, cancelling and deleting, and the cache files. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    private static final String ACTION = "clar.turkish.luna.AudioCache.action.";
    private static final String EXTRA = "clar.turkish.luna.extra.";
    /**
     * The older cache file name; once the screen binds, its entries are folded into
     * audio_cache.dat and the file and its registered map are gone.
     */
    private static final String OLD = "Audio531605_cache.dat";
    /**
     * Twenty thousand zero bytes, sent with this declared length for every path, so progress
     * maximum and file size checks compare against 20000.
     */
    private static final byte[] BODY = new byte[20000];
    /**
     * Counted down by the slow handler after its first 1000 bytes, so startRunning knows the
     * download is under way.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Holds back the rest of the slow body until a test or tearDown counts it down, or ten seconds
     * pass.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts every request the server answers, which shows that a cached track is not fetched
     * again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Broadcast action suffixes in arrival order, added on the main looper.
     */
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private String base;
    private AppHost host;
    private Audio531605 activity;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                // Paths ending in .html are labelled as HTML and all others as audio/mpeg, so a
                // download can be refused for its content type.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Paths starting with /missing answer 404 but still send a full body.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                try {
                    // The slow path flushes 1000 bytes so the client can report progress, then
                    // blocks on the gate before sending the other 19000.
                    if (path.startsWith("/slow")) {
                        out.write(BODY, 0, 1000);
                        out.flush();
                        sent.countDown();
                        gate.await(10, TimeUnit.SECONDS);
                        out.write(BODY, 1000, BODY.length - 1000);
                    } else {
                        out.write(BODY);
                    }
                    out.close();
                } catch (Exception e) {
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AppHost().bindServices();
        String items = "";
        // Playlist order fixes the row numbers select uses: 0 song.mp3, 1 slow.mp3, 2 page.html, 3
        // missing.mp3.
        for (String name : new String[] {"song.mp3", "slow.mp3", "page.html", "missing.mp3"}) {
            items += (items.isEmpty() ? "" : ",") + "{\"url\":\"" + base + name + "\",\"title\":\"" + name + "\",\"type\":\"remote\"}";
        }
        // Mode 0 is private mode; the playlist starts at track 0 with the identity shuffle order.
        FileOutputStream out = host.app.openFileOutput("Audio531605_playlist.json", 0);
        out.write(("{\"id\":\"Audio531605/playlist_972432_271569_531605\",\"name\":\"playlist_972432_271569_531605\",\"folder\":\"Audio531605\","
                + "\"repeatMode\":\"OFF\",\"shuffleMode\":\"SEQUENTIAL\",\"trackIndex\":0,\"trackPosition\":0,\"items\":[" + items
                + "],\"shuffled\":[0,1,2,3],\"timestamp\":" + System.currentTimeMillis() + "}").getBytes("UTF-8"));
        out.close();
        // File deletes and the screen's sync task run at once; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                // Each command runs on the calling thread before execute returns.
                command.run();
            }
        });
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction("clar.turkish.luna.AudioCache.broadcast." + name);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so the default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // substring(39) strips the 39 characters of
                // "clar.turkish.luna.AudioCache.broadcast.", so events hold names such as
                // DOWNLOADED.
                events.add(intent.getAction().substring(39));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any slow handler still waiting so its thread can finish.
        gate.countDown();
        server.stop(0);
        // The service keeps maps by file name beyond one test; null is registered under each name
        // the tests use so the next test starts without them.
        for (String name : new String[] {"audio_cache.dat", OLD, "copy.dat", "other.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    private void launch() {
        // setup() takes the screen through create, start and resume; host.run then delivers the
        // intents it started, and events are cleared afterwards.
        activity = Robolectric.buildActivity(Audio531605.class).setup().get();
        host.run();
        cache = host.service(AudioCacheService.class);
        events.clear();
    }

    private void select(int group, int row) {
        // The item's group picks the cache action and its id the playlist row; assertTrue requires
        // the screen to handle it.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
        host.run();
    }

    /** Hands the download just requested to FileDownloader without waiting for it. */
    private void startRunning() throws InterruptedException {
        // host.run would idle FileDownloader's worker and so wait on the gated body; handing the
        // intent over directly with start id 1000 lets the download run while the test goes on.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1000);
        assertTrue(sent.await(10, TimeUnit.SECONDS));
    }

    private Notification notification() {
        // The download notification under its fixed id, null once it has been cancelled.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    private void assertSettled() {
        // Settled means the download notification is gone and the cache service has left the
        // foreground.
        assertNull(notification());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void group11DownloadsWithProgressSavesAndPlays() throws Exception {
        // Every data source reports a 60000 ms duration and no preparation delay, so the
        // downloaded track can start playing.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        launch();
        String url = base + "slow.mp3";
        select(11, 1);
        startRunning();
        String path = cache.getPath(url);
        Notification shown = notification();
        // Polls up to 500 times, 10 ms apart, idling the main looper so posted notification
        // updates land, until progress is above zero.
        for (int i = 0; i < 500 && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            shown = notification();
        }
        assertTrue(shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Releasing the gate lets the remaining 19000 bytes arrive; host.run then drains the
        // worker and the work that follows.
        gate.countDown();
        host.run();
        assertEquals(BODY.length, new File(path).length());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        assertTrue(events.contains("DOWNLOADED"));
        assertSettled();
        // A fresh map loaded from disk shows the downloaded flag was saved, not only held in
        // memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, "audio_cache.dat", new CancelToken());
        assertTrue(saved.isDownloaded(url));
        AudioService audio = host.service(AudioService.class);
        assertEquals(url, audio.getCurrentItem().url);
        assertFalse(audio.isStreaming());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void group13CancelsRunningDownload() throws Exception {
        launch();
        String url = base + "slow.mp3";
        // Group 12 starts a download of slow.mp3; group 13 below asks to cancel it.
        select(12, 1);
        startRunning();
        select(13, 1);
        // The cancel reaches the same FileDownloader with start id 1001 while the first download
        // still holds back its body; opening the gate afterwards lets the worker see the cancel.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1001);
        gate.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(cache.isDownloaded(url));
        assertSettled();
    }

    @Test
    public void group19AndDeleteIntentDeleteCachedFile() {
        launch();
        String url = base + "song.mp3";
        // Row 0 is song.mp3, whose body arrives at once, so host.run finishes the download.
        select(12, 0);
        host.run();
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());
        select(19, 0);
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
        // The DOWNLOAD and DELETE intents repeat through the service what groups 12 and 19 did,
        // giving two DELETED broadcasts in all.
        send("DOWNLOAD", "FROM_URI", url);
        assertTrue(file.exists());
        send("DELETE", "FROM_URI", url);
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
        assertEquals(2, Collections.frequency(events, "DELETED"));
    }

    @Test
    public void bindingFoldsOldCacheFileAndSaveLoadRoundTrip() throws Exception {
        // The old cache file is written before launch, so binding finds it to fold in.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFileName("http://old/a.mp3", "a.mp3");
        old.setDownloaded("http://old/a.mp3", true);
        old.save(host.app, OLD);
        launch();
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(cache.isDownloaded("http://old/a.mp3"));
        assertFalse(host.app.getFileStreamPath(OLD).exists());
        assertNull(AudioCacheService.getMap(OLD));
        // The current map is saved under copy.dat and loaded back as a separate registered map
        // holding the same entries.
        send("SAVE_CACHE", "FILENAME", "copy.dat");
        assertTrue(events.contains("SAVED"));
        send("LOAD_CACHE", "FILENAME", "copy.dat");
        AudioCacheMap loaded = AudioCacheService.getMap("copy.dat");
        assertNotSame(cache.currentMap, loaded);
        assertTrue(loaded.isDownloaded("http://old/a.mp3"));
        assertEquals("a.mp3", loaded.getItem("http://old/a.mp3").fileName);
    }

    @Test
    public void startWithSavedPlaylistSyncsCacheStatusesWithTheFiles() throws Exception {
        // External storage is marked mounted before the cache directory is created and written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheMap saved = new AudioCacheMap(null);
        for (String name : new String[] {"song.mp3", "slow.mp3"}) {
            saved.setFileName(base + name, name);
            saved.setDownloaded(base + name, true);
            saved.setStatus(base + name, CacheItem.Status.DOWNLOADED);
        }
        new File(saved.getDirectory()).mkdirs();
        // Only slow.mp3 gets an (empty) file; song.mp3 keeps its downloaded flag with no file
        // behind it.
        new FileOutputStream(saved.getPath(base + "slow.mp3")).close();
        saved.save(host.app, "audio_cache.dat");
        // The cache service already holds the file, as once it has outlived an earlier screen.
        send("LOAD_CACHE", "FILENAME", "audio_cache.dat");
        launch();
        // One sync pass takes the downloaded flag from a loaded entry whose file is gone.
        assertFalse(cache.isDownloaded(base + "song.mp3"));
        assertTrue(cache.isDownloaded(base + "slow.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(base + "slow.mp3").status);
    }

    @Test
    public void cancelWhileTheLoaderReadsGivesOneCancelledAndNoMap() throws Exception {
        launch();
        File fifo = host.app.getFileStreamPath("fifo.dat");
        // A named pipe: opening it for reading blocks until a writer opens it, and reads block
        // until data arrives, so the cancel lands while the loader waits. mkfifo must exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        // LOAD_CACHE goes straight to the cache service, which starts the loader; the loader then
        // gets that started intent directly.
        cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "fifo.dat"), 0, 1);
        AudioCacheLoader loader = host.service(AudioCacheLoader.class);
        loader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Opens once the loader has opened the file; the pause lets it wait for the first entry.
        FileOutputStream out = new FileOutputStream(fifo);
        Thread.sleep(200);
        loader.onStartCommand(new Intent("clar.turkish.luna.AudioCacheLoader.action.CANCEL", null, host.app, AudioCacheLoader.class), 0, 2);
        // Android destroys the service that stopped itself while its worker still reads.
        loader.onDestroy();
        try {
            // The write may fail once the reading side has closed; either outcome is accepted.
            out.write(0);
        } catch (IOException loadStoppedBeforeReadingOn) {
        }
        out.close();
        // Waits up to five seconds for the first broadcast, idling the main looper so it is
        // delivered.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[CANCELLED]", events.toString());
        assertNull(AudioCacheService.getMap("fifo.dat"));
    }

    @Test
    public void missingOrBrokenCacheFileIsAnError() throws Exception {
        launch();
        // Without an old cache file the merge source is only flagged, so no later bind asks again.
        assertTrue(AudioCacheService.isNotFound(host.app, OLD));
        // A file that does not exist and a file holding one byte each give one ERROR broadcast and
        // register no map.
        send("LOAD_CACHE", "FILENAME", "none.dat");
        assertEquals("[ERROR]", events.toString());
        FileOutputStream out = host.app.openFileOutput("bad.dat", 0);
        out.write(1);
        out.close();
        send("LOAD_CACHE", "FILENAME", "bad.dat");
        assertEquals("[ERROR, ERROR]", events.toString());
        assertNull(AudioCacheService.getMap("bad.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        launch();
        String url = base + "song.mp3";
        // The request is made while other.dat is current and run after audio_cache.dat is current
        // again, so the result must follow the file current at request time.
        cache.setCurrentFile("other.dat", false);
        select(12, 0);
        cache.setCurrentFile("audio_cache.dat", false);
        host.run();
        assertFalse(cache.hasItem(url));
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(host.app, "other.dat", new CancelToken());
        assertTrue(other.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(url));
        assertTrue(new File(other.getPath(url)).exists());
        assertTrue(events.contains("DOWNLOADED"));
        assertSettled();
    }

    @Test
    public void unacceptableOrFailedAnswerIsAnErrorAndCachedTrackIsNotFetchedAgain() {
        launch();
        // page.html is refused for its content type and missing.mp3 for its 404; each ends in
        // ERROR with no file left.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            send("DOWNLOAD", "FROM_URI", base + name);
            assertEquals(CacheItem.Status.ERROR, cache.getItem(base + name).status);
            assertFalse(new File(cache.getPath(base + name)).exists());
            assertSettled();
        }
        assertEquals(2, Collections.frequency(events, "ERROR"));
        select(12, 0);
        host.run();
        send("DOWNLOAD", "FROM_URI", base + "song.mp3");
        // Three requests: page.html, missing.mp3 and one fetch of song.mp3; the later DOWNLOAD
        // intent is answered from the cache.
        assertEquals(3, hits.get());
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, cache.getItem(base + "song.mp3").status);
        assertNull(notification());
    }

    @Test
    public void mapMergeReplacesSameUrlsAndKeepsOthers() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("a", "a1");
        map.setFileName("b", "b1");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName("b", "b2");
        other.setStatus("c", CacheItem.Status.QUEUED);
        // Merging takes other's entry for b and adds c, keeps a, and leaves other without a.
        map.mergeFrom(other);
        assertEquals("a1", map.getItem("a").fileName);
        assertEquals("b2", map.getItem("b").fileName);
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("c"));
        assertFalse(other.contains("a"));
    }

    @Test
    public void loadedEntriesAreStaleAndACancelledLoadStops() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", CacheItem.Status.DOWNLOADED);
        map.save(host.app, "m.dat");
        AudioCacheMap loaded = new AudioCacheMap(null);
        // Loaded entries are marked stale; a token cancelled before loading leaves the map empty.
        loaded.load(host.app, "m.dat", new CancelToken());
        assertTrue(loaded.getItem("a").stale);
        CancelToken cancelled = new CancelToken();
        cancelled.cancel();
        AudioCacheMap none = new AudioCacheMap(null);
        none.load(host.app, "m.dat", cancelled);
        assertFalse(none.contains("a"));
    }
}
