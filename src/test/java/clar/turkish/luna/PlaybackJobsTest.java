/*
 * Robolectric tests that drive the Audio531605 screen and AudioService with row taps, control
 * clicks, options and context menu items and main-looper time, then check the service state and
 * the views. Before each test, setUp starts a local HTTP server and tells ShadowMediaPlayer how
 * long each source plays. It also records every MediaPlayer the app creates and saves a
 * three-track playlist file before the screen exists. Each helper that acts on the screen calls
 * host.run() afterwards, so queued service and manager work has settled before the next assertion.
 * open() must run first in a test, because it builds the activity that the other helpers use.
 */
package clar.turkish.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 4 (jobs 2 and 11): playing tracks from the screen. The screen loads a saved playlist of the
 * bundled asset and two remote tracks served by an HTTP server on 127.0.0.1; the stand-in player
 * (ShadowMediaPlayer) fetches a remote source from that server and fails when it is not served.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    /**
     * Playlist id given to the expander; playWaitsForThePlaylistItLoads checks that the service
     * ends up holding a playlist with this same id.
     */
    private static final String KEY = "Audio531605/playlist_972432_271569_531605";
    /**
     * Prefix for the extras of the service's play intent; the test adds TRACK_INDEX, PLAYLIST_ID
     * and PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "clar.turkish.luna.extra.";
    /**
     * A fresh AppHost comes with each test instance, and JUnit builds a new instance for every
     * test method.
     */
    private final AppHost host = new AppHost();
    private HttpServer server;
    private Audio531605 activity;
    private AudioService service;
    /**
     * The newest MediaPlayer the app created, set by the create listener; after a track change it
     * refers to the new player, which is why controlsActOnTheService can use assertSame to show
     * that resuming keeps the paused one.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads it back, so the track URLs always
        // point at this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The declared length of 4 matches the four zero bytes written next, so served()
                // sees a complete 200 response.
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write(new byte[4]);
                exchange.close();
            }
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Only i = 1 and 2, the two remote tracks, can fail; for example, after
                // badSourceBroadcastsError removes the "/" context, served(url(1)) is false and
                // this provider returns null, so opening that source fails.
                for (int i = 1; i < 3; i++) {
                    if (source.equals(DataSource.toDataSource(url(i))) && !served(url(i))) {
                        return null;
                    }
                }
                // Every other source plays for 10000 ms with no preparation delay, which is why
                // the total reads "0:10" and idle(10000) reaches the end of a track.
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
                player = created;
            }
        });
        // Three tracks: the bundled chime.wav as "local" at row 0, then url(1) and url(2) as
        // "remote" at rows 1 and 2, with empty descriptions.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(KEY, null);
        expander.expand(new String[] {"chime.wav", url(1), url(2)}, new String[] {"Chime", "Alpha", "Beta"},
                new String[] {"", "", ""}, new String[] {"local", "remote", "remote"});
        // The playlist file is written before any service binds or the screen opens, so the screen
        // finds it when it loads; 0 is MODE_PRIVATE.
        DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio531605_playlist.json", 0));
        new Playlist.PlaylistFile(expander.getPlaylist()).write(out);
        out.close();
        // Tests read playback state from this service object, not from the views alone.
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once; the next test's server then gets a new port.
        server.stop(0);
    }

    @Test
    public void tappingRowsPlaysAssetAndRemoteTracks() {
        open();
        // Row 0 is the asset, so it plays without streaming.
        tap(0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals("0:10", text(R.id.time_total));
        // 3500 ms shows as "0:03", so the shown seconds are cut down, not rounded to "0:04".
        idle(3500);
        assertEquals("0:03", text(R.id.time_current));
        tap(1);
        // player now refers to the MediaPlayer made for row 1, and its source is that track's URL.
        assertEquals(DataSource.toDataSource(url(1)), shadowOf(player).getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Alpha", text(R.id.track_title));
    }

    @Test
    public void controlsActOnTheService() {
        open();
        tap(1);
        // Two seconds of playback, so pausing acts on a track that is really playing.
        idle(2000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertFalse(player.isPlaying());
        assertTrue(visible(R.id.play));
        MediaPlayer paused = player;
        click(R.id.play);
        assertTrue(service.isPlaying() && player.isPlaying());
        assertSame(paused, player);
        // next moves from Alpha (row 1) to Beta (row 2), and prev then returns to Alpha.
        click(R.id.next);
        assertEquals("Beta", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Alpha", text(R.id.track_title));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, acting as a drag of the bar to 5000.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        // Runs the seek through to the service before position and progress are read.
        host.run();
        assertEquals(5000, service.getPosition());
        // The bar's progress equals the service position in milliseconds: both read 5000.
        assertEquals(5000, bar.getProgress());
        menu(R.id.stop);
        assertTrue(service.isAtEnd());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    /** The end of a track advances by the repeat mode (OFF, ONE_TRACK, ALL_TRACKS) and the shuffle order. */
    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        open();
        tap(1);
        // Alpha plays for 10 s; with repeat off, its end moves on to Beta.
        idle(10000);
        assertEquals("Beta", text(R.id.track_title));
        // Beta is the last row, so with repeat off its end leaves the service at the end instead
        // of wrapping.
        idle(10000);
        assertTrue(service.isAtEnd());
        assertTrue(visible(R.id.play));
        menu(R.id.repeat_mode_single);
        tap(2);
        // With single-track repeat, the end of Beta starts Beta again.
        idle(10000);
        assertTrue(service.isPlaying());
        assertEquals("Beta", service.getTitle());
        menu(R.id.repeat_mode_all);
        // With repeat all, the end of the last row wraps to Chime at row 0.
        idle(10000);
        assertEquals("Chime", service.getTitle());
        List<AudioItem> items = service.getPlaylist().items;
        List<AudioItem> order;
        // Shuffling can give back the same order by chance, so it repeats until the order differs
        // from the list.
        do {
            menu(R.id.shuffle_mode_on);
            order = service.getPlaylist().shuffledItems;
        } while (order.equals(items));
        int i = 0;
        // Finds the first shuffle step whose next track is not the next row; for example, with
        // order [Beta's row 2, Chime, Alpha], i stays 0 because Chime is row 0, not row 3. With
        // three rows, an order that differs always breaks within i = 0 or 1, so order.get(i + 1)
        // stays in range.
        while (items.indexOf(order.get(i + 1)) == items.indexOf(order.get(i)) + 1) {
            i++;
        }
        tap(items.indexOf(order.get(i)));
        idle(10000);
        // The track after order.get(i) in the shuffle is not its sequential neighbour, so this
        // shows shuffle order decided the advance.
        assertSame(order.get(i + 1), service.getCurrentItem());
    }

    @Test
    public void rowActionsActOnThePlayingRow() {
        open();
        // Cache entry for url(1), given a saved progress of 4000 ms before anything plays.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        map.setProgress(url(1), 4000);
        // context() passes the group as the menu item's group id and the row as its item id; after
        // group 14 on row 1, Alpha is the current track.
        context(14, 1);
        assertEquals("Alpha", service.getTitle());
        idle(3000);
        // Group 16 on row 2, which is not playing, leaves playback running; the same group on the
        // playing row 1 pauses it.
        context(16, 2);
        assertTrue(service.isPlaying());
        context(16, 1);
        assertTrue(service.isPaused());
        context(15, 1);
        assertTrue(service.isPlaying());
        // After group 15 resumes, the position includes the 3 s of play before the pause.
        assertTrue(service.getPosition() >= 3000);
        context(18, 1);
        assertEquals(0, service.getPosition());
        // Group 18 resets the playing position to 0 and also sets the cache entry's stored
        // progress to 0.
        assertEquals(0, map.getItem(url(1)).progress);
        assertEquals("0:00", text(R.id.time_current));
        context(17, 1);
        assertTrue(service.isAtEnd());
    }

    /** A PLAY for a playlist the service lacks requests its load and plays once it is handed over. */
    @Test
    public void playWaitsForThePlaylistItLoads() {
        Intent load = Audio531605_PlaylistManager.createLoadIntent(host.app, "Audio531605_playlist.json");
        // The play intent goes straight to onStartCommand, naming row 2 of a playlist the service
        // does not hold yet, with a PendingIntent that wraps the manager's load intent.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", KEY)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, load, 0)), 0, 1);
        // No track is set yet, because the playlist has not been loaded.
        assertFalse(service.hasTrack());
        // The service fired the wrapped load intent, so the manager's load action is the next
        // started service.
        assertEquals(load.getAction(), shadowOf(host.app).peekNextStartedService().getAction());
        // Running the manager loads the playlist and hands it to the service, which then plays row
        // 2, Beta.
        host.run();
        assertTrue(service.isPlaying());
        assertEquals(KEY, service.getPlaylist().id);
        assertEquals("Beta", service.getTitle());
    }

    /** A remote track plays from its cached file when that file exists, else from the network. */
    @Test
    public void downloadedTrackPlaysFromItsFile() throws IOException {
        open();
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        // The entry is marked downloaded with a file name, but no file exists yet, so the first
        // tap still streams from the server.
        map.setFileName(url(2), "beta.mp3");
        map.setDownloaded(url(2), true);
        tap(2);
        assertTrue(service.isStreaming());
        // The file is created at the path the cache map gives for url(2); once it exists, the same
        // row plays from it.
        File file = new File(map.getPath(url(2)));
        file.getParentFile().mkdirs();
        file.createNewFile();
        tap(2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
    }

    /** A source that can't be opened, or fails while playing, stops the service and shows its ERROR. */
    @Test
    public void badSourceBroadcastsError() {
        open();
        tap(0);
        // Raises the player's error listener during playback of the asset, the "fails while
        // playing" case.
        shadowOf(player).invokeErrorListener(1, 0);
        host.run();
        assertTrue(service.isAtEnd());
        assertEquals(activity.getString(R.string.error_playing_track), text(R.id.track_title));
        // With no context, the server no longer answers 200, so the media info provider returns
        // null for url(1) and the source can't be opened.
        server.removeContext("/");
        tap(1);
        assertTrue(service.isAtEnd());
        assertTrue(visible(R.id.play));
        assertEquals(activity.getString(R.string.error_playing_track), text(R.id.track_title));
    }

    private String url(int track) {
        // Track 1 maps to "/1.mp3" on the server's port; the handler answers every path the same
        // way.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + track + ".mp3";
    }

    private static boolean served(String url) {
        try {
            // Opens a fresh connection each call; an IOException becomes an AssertionError, so the
            // test fails instead of treating the track as missing.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private void open() {
        // Services are bound before the activity is built, so the screen can connect to them
        // during setup.
        host.bindServices();
        activity = Robolectric.buildActivity(Audio531605.class).setup().get();
        host.run();
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Clicks the row's item view as a tap would, then runs the queued work it caused.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void context(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private void idle(int millis) {
        // Moves the main looper's clock forward by millis, firing delayed tasks such as time
        // updates and track completion, then runs host work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
