/*
 * Robolectric tests that drive the Track info item of the Audio531605 playlist's context menu and
 * check the progress dialog, the info dialog's fields, the failure toast and how dialogs behave
 * when the activity is recreated. Before each test, setUp starts a local HTTP server and writes a
 * five-row playlist into the app's files: two local rows, one remote row and two live rows. Each
 * test then calls choose, settle, and assertInfo or ok in that order. The server thread and the
 * test thread share asked, status and page, so the test can change the server's reply between
 * lookups.
 */
package clar.turkish.luna;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Issue 5: the context menu's Track info (job 5) and its dialogs across recreation (job 12). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp", shadows = TrackInfoJobsTest.ManagedDialogs.class)
public class TrackInfoJobsTest {
    /**
     * The expected dialog text is joined with the platform line separator, so the assertions hold
     * on any host.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * A live row's title gets two line breaks and then the song field of the page; the comma
     * inside the song name checks that the text after the sixth field is kept whole.
     */
    private static final String SONG = NL + NL + "Song, with comma";
    private static final String ONLINE = "Online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
            + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
    /**
     * Holds one entry per request, the URI and User-Agent; it is copy-on-write because the server
     * thread appends while the test thread reads its size.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * 0 makes the handler close the exchange without a response, so the client sees a network
     * failure; any other value is sent as the HTTP status.
     */
    private volatile int status = 200;
    /**
     * Read against ONLINE, the fields are 12 listeners, 1, 40 peak, 100 max, 9 unique, 128 kbps
     * and then the song.
     */
    private volatile String page = "<html><body>12,1,40,100,9,128,Song, with comma</body></html>";
    private HttpServer server;
    private String base;
    private AppHost host;
    private ActivityController<Audio531605> controller;
    private Audio531605 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The request is recorded before status is checked, so closed and failed requests
                // are counted too.
                asked.add(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent"));
                if (status == 0) {
                    ex.close();
                    return;
                }
                byte[] body = page.getBytes("UTF-8");
                ex.sendResponseHeaders(status, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Rows are 0 a bundled asset, 1 a file with no asset, 2 a remote file on this server, and
        // 3 and 4 live streams on this server; single quotes keep the Java string readable and
        // become double quotes when the file is written.
        String json = "{'id':'Audio531605/playlist_972432_271569_531605','folder':'Audio531605','repeatMode':'OFF',"
                + "'shuffleMode':'SEQUENTIAL','trackIndex':0,'trackPosition':0,'shuffled':[0,1,2,3,4],"
                + "'timestamp':" + System.currentTimeMillis() + ",'items':["
                + "{'url':'chime.wav','title':'Chime','description':'A tone','type':'local'},"
                + "{'url':'missing.wav','title':'Gone','description':'No file','type':'local'},"
                + "{'url':'" + base + "song.mp3','title':'Song','description':'A file','type':'remote'},"
                + "{'url':'" + base + "live','title':'Radio','description':'On air','type':'live'},"
                + "{'url':'" + base + "other','title':'Radio 2','description':'Also','type':'live'}]}";
        host = new AppHost().bindServices();
        // The playlist file is written before the activity is built, so it is already there when
        // the activity starts.
        FileOutputStream out = host.app.openFileOutput("Audio531605_playlist.json", 0);
        out.write(json.replace('\'', '"').getBytes("UTF-8"));
        out.close();
        controller = Robolectric.buildActivity(Audio531605.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Clears the file descriptor transform so it does not carry over into the next test.
        DataSource.reset();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndARemoteFile() throws Exception {
        // The asset reaches the retriever as a file descriptor, so the transform names it by its
        // start offset; tag at 126 uses the same name, so the metadata is found.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        long offset = host.app.getAssets().openFd("Audio531605/chime.wav").getStartOffset();
        tag(DataSource.toDataSource("asset@" + offset), "Ann", "Bells", "2001");
        tag(DataSource.toDataSource(base + "song.mp3"), "Bob", "Songs", "1999");

        choose(0);
        // The progress dialog is up before settle lets the lookup finish.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertInfo("Chime", "Ann", "Bells", "2001", null, "A tone");
        choose(2);
        settle();
        assertInfo("Song", "Bob", "Songs", "1999", null, "A file");
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        choose(3);
        settle();
        // A single request went to /7.html on the stream's host with a Mozilla/5.0 User-Agent, not
        // to the stream URL itself.
        assertEquals("[/7.html Mozilla/5.0]", asked.toString());
        assertInfo("Radio" + SONG, null, null, null, ONLINE, "On air");

        // An empty song field leaves the title without a suffix, and a 0 in the second field gives
        // Offline.
        page = "<body>0,0,0,5,0,64,</body>";
        choose(3);
        settle();
        assertInfo("Radio", null, null, null, "Offline" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0"
                + NL + "Max listeners: 5" + NL + "Bitrate: 64 kbps", "On air");
    }

    @Test
    public void aStreamWhoseListFailedIsNotAskedAgainUnlessTheNetworkFailed() throws Exception {
        status = 404;
        assertEquals("asked once", askTwice(3));
        status = 200;
        page = "<html><body>no list</body></html>";
        // Row 4 is used so this case does not rest on row 3's earlier failure.
        assertEquals("asked once", askTwice(4));
        status = 0;
        assertEquals("asked twice", askTwice(3));
    }

    @Test
    public void anAssetThatCannotBeOpenedClosesTheProgressWithAToast() throws Exception {
        // Row 1 names a file that has no asset, so the lookup fails.
        choose(1);
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDialogAndARunningLookupSurviveRecreation() throws Exception {
        choose(4);
        settle();
        recreate();
        assertInfo("Radio 2" + SONG, null, null, null, ONLINE, "Also");

        // Closes the restored dialog so the next lookup starts from a clean screen.
        ok();
        final List<Runnable> held = new ArrayList<>();
        // The held executor keeps the lookup from running, so it is still pending when the
        // activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable work) {
                held.add(work);
            }
        });
        choose(0);
        recreate();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The held work runs only after recreation, and its result must reach the new activity's
        // dialog.
        for (Runnable work : held) {
            work.run();
        }
        idle();
        // This test tags no metadata, so only the title and description are visible.
        assertInfo("Chime", null, null, null, null, "A tone");
    }

    /** Asks twice for row's info, shown each time with title and description only. */
    private String askTwice(int row) throws Exception {
        int before = asked.size();
        choose(row);
        settle();
        assertTrue(asked.size() > before);
        ok();
        before = asked.size();
        choose(row);
        settle();
        assertInfo(row == 3 ? "Radio" : "Radio 2", null, null, null, null, row == 3 ? "On air" : "Also");
        ok();
        return asked.size() > before ? "asked twice" : "asked once";
    }

    /** Taps the info dialog's OK. */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dismissal is posted to the paused main looper, so it needs an idle to take effect.
        idle();
    }

    /**
     * Metadata is keyed by data source, so a retriever only sees these tags when it opens the same
     * source.
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /** Long-presses the row and picks Track info from the context menu it builds. */
    private void choose(int row) {
        // The menu is built from the row's own item view, just as a long-press would build it.
        RecyclerView list = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Group 6 is the Track info item, and its item id must equal the row's adapter
            // position.
            if (item.getGroupId() == 6) {
                assertEquals(row, item.getItemId());
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no Track info item");
    }

    /** Waits for the running lookup and the dialogs it leads to. */
    private void settle() throws Exception {
        // get blocks until the background lookup ends; idle then runs the results and dialogs it
        // posted. A null task means no lookup was started, so only idle runs.
        TrackInfoTask task = activity.trackInfoTask;
        if (task != null) {
            task.get();
        }
        idle();
    }

    private void recreate() {
        // Recreation replaces the activity, so the field is refreshed and the host is run again.
        controller.recreate();
        activity = controller.get();
        host.run();
    }

    private static void idle() {
        // Under the paused looper nothing posted to the main thread runs until this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertInfo(String title, String artist, String album, String year, String status, String description) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, text(dialog, R.id.title_text));
        assertEquals(artist, text(dialog, R.id.artist_text));
        assertEquals(album, text(dialog, R.id.album_text));
        assertEquals(year, text(dialog, R.id.year_text));
        assertEquals(status, text(dialog, R.id.shoutcast_text));
        assertEquals(description, text(dialog, R.id.description_text));
    }

    /**
     * A hidden view yields null, so a null expected value in assertInfo means that field is
     * hidden.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Robolectric's ShadowActivity keeps dialogs in a map of its own (removeDialog leaves them up, a
     * reused one is not prepared again, none comes back after recreation); this runs the platform's.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            // The same bypass applies here, so the platform's own dialog handling removes the
            // dialog.
            reflector(Platform.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
