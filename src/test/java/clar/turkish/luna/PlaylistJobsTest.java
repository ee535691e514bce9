/*
 * Tests for the playlist screen, the Audio531605_PlaylistManager service and the saved file
 * format, plus Playlist's advance and previous rules. setUp clears the manager's static current
 * playlist, binds services and records each manager broadcast as a short string. send() starts
 * intents, runs them, and returns those strings with the status the manager stored, so each check
 * compares one line of text. saved(age) builds a playlist file whose timestamp lies age
 * milliseconds in the past; write() and read() put it in the app's files and load it back through
 * PlaylistFile.
 */
package clar.turkish.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static clar.turkish.luna.Playlist.RepeatMode.ALL_TRACKS;
import static clar.turkish.luna.Playlist.RepeatMode.OFF;
import static clar.turkish.luna.Playlist.RepeatMode.ONE_TRACK;
import static clar.turkish.luna.Playlist.ShuffleMode.SEQUENTIAL;
import static clar.turkish.luna.Playlist.ShuffleMode.SHUFFLE;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import clar.turkish.luna.Playlist.PlaylistFile;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1, 3 and 7: the playlist screen, its saved file through the playlist manager, shuffle and
 * repeat; then the playlist rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * File name that the screen, the manager intents and read() all use.
     */
    private static final String FILE = "Audio531605_playlist.json";
    /**
     * Prefix for manager names: actions are MANAGER + "action." + name and broadcasts are MANAGER
     * + "broadcast." + name.
     */
    private static final String MANAGER = "clar.turkish.luna.Audio531605.PlaylistManager.";
    private static final String EXTRA = "clar.turkish.luna.PlaylistManager.extra.";
    /**
     * Expected rows() text for the bundled tracks, with each row as "title/description;".
     */
    private static final String SHIPPED =
            "Chime/A short bundled tone;SoundHelix Song 1/A remote MP3 file;Groove Salad/A live radio stream;";
    /**
     * One hour in milliseconds: 25 hours is stale for a plain LOAD, while a MAX_AGE of 26 hours
     * makes the same file fresh.
     */
    private static final long HOUR = 3600000L;
    private AppHost host;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared here, or one test's playlist would
        // carry into the next.
        Audio531605_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost().bindServices();
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // Broadcasts that carry the default category match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // The greedy regex removes everything up to the last dot and an optional PLAYLIST_
                // prefix; for example, "...broadcast.PLAYLIST_NOT_LOADED" with status STALE
                // becomes "NOT_LOADED STALE", and "...broadcast.ERROR" becomes "ERROR".
                heard.add(intent.getAction().replaceAll(".*\\.(PLAYLIST_)?", "") + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void startListsShippedTracksAndKeepsScroll() {
        // Runs at a height of 320dp, so the three rows don't all fit and the list can scroll.
        ActivityController<Audio531605> c = launch();
        assertEquals("Luna Audio", c.get().getSupportActionBar().getTitle());
        assertEquals(SHIPPED, rows(c.get()));
        ((RecyclerView) c.get().findViewById(R.id.recycler)).scrollBy(0, 1000);
        c = restart(c);
        RecyclerView list = c.get().findViewById(R.id.recycler);
        // After the restart, row 2 is still the first fully visible row, so the scroll position
        // survived the recreation.
        assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void savedFileLoadsThroughManagerRefreshExpandsAndStopSaves() throws Exception {
        // One hour old, inside the default maximum age, so the file loads as it is.
        write(saved(HOUR));
        ActivityController<Audio531605> c = launch();
        assertEquals("Saved A/first;Saved B/second;", rows(c.get()));
        // Loading the file broadcasts LOADED, and the screen then saves it, which broadcasts
        // SAVED.
        assertEquals("[LOADED, SAVED]", heard.toString());
        heard.clear();
        // Refresh expands the bundled resource arrays again and saves, replacing the two saved
        // rows.
        shadowOf(c.get()).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        host.run();
        assertEquals("[EXPANDED, SAVED]", heard.toString());
        assertEquals(SHIPPED, rows(c.get()));
        // With the file deleted, only the save on stop can write it again, so read() finding three
        // items proves that stopping saves.
        host.app.deleteFile(FILE);
        c.pause().stop();
        host.run();
        assertEquals(3, read(host.app).size());
    }

    @Test
    public void staleOrUnreadableFileIsExpandedAnewAndSaved() throws Exception {
        // One file that is 25 hours old and one cut-off JSON text; each is expanded afresh from
        // the bundled tracks.
        for (String text : new String[] {saved(25 * HOUR), "{\"items\": ["}) {
            write(text);
            heard.clear();
            ActivityController<Audio531605> c = launch();
            assertEquals(SHIPPED, rows(c.get()));
            // Only saved() output starts with {"id, so that case expects STALE and the cut-off
            // text expects ERROR_LOADING.
            assertEquals("[NOT_LOADED " + (text.startsWith("{\"id") ? "STALE" : "ERROR_LOADING")
                    + ", EXPANDED, SAVED]", heard.toString());
            assertEquals("Groove Salad", read(host.app).items.get(2).title);
            // Destroying and running host work closes this screen before the next pass writes its
            // file.
            c.pause().stop().destroy();
            host.run();
        }
    }

    @Test
    public void managerIntentsBroadcastAndStoreStatuses() throws Exception {
        // No file has been written yet, so LOAD reports NOT_FOUND both in the broadcast and in the
        // stored status.
        assertEquals("[NOT_LOADED NOT_FOUND] NOT_FOUND", send(intent("LOAD")));
        // An empty playlist is set as current in both the manager and the service, so EXPAND has a
        // playlist the service is playing.
        Playlist empty = new Playlist.PlaylistExpander("Audio531605/p", null).build();
        Audio531605_PlaylistManager.setCurrentPlaylist(empty);
        host.service(AudioService.class).setPlaylist(empty);
        assertEquals("[EXPANDED] EXPANDED", send(expand()));
        Playlist expanded = Audio531605_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The audio service playing that playlist is handed the expanded one.
        assertEquals(3, host.service(AudioService.class).getPlaylist().size());
        assertEquals("[SAVED] SAVED", send(intent("SAVE")));
        assertEquals("[LOADED] FRESH", send(intent("LOAD")));
        assertEquals(expanded, Audio531605_PlaylistManager.getCurrentPlaylist());
        // CANCEL and LOAD are both started before host.run(), and the queued load ends as ERROR
        // with status CANCELLED_LOADING.
        assertEquals("[ERROR CANCELLED_LOADING] CANCELLED_LOADING", send(intent("CANCEL"), intent("LOAD")));
        write("not json");
        assertEquals("[NOT_LOADED ERROR_LOADING] ERROR_LOADING", send(intent("LOAD")));
        // The next start still shows a playlist.
        assertEquals(SHIPPED, rows(launch().get()));
    }

    @Test
    public void maxAgeDecidesFreshOrStale() throws Exception {
        // A 25-hour-old file is STALE under a plain LOAD.
        write(saved(25 * HOUR));
        assertEquals("[NOT_LOADED STALE] STALE", send(intent("LOAD")));
        // A MAX_AGE of 26 hours covers the 25-hour age, so the same file is FRESH.
        assertEquals("[LOADED] FRESH", send(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 26 * HOUR)));
        // createLoadIntent's load also reports this 25-hour file as FRESH.
        assertEquals("[LOADED] FRESH", send(Audio531605_PlaylistManager.createLoadIntent(host.app, FILE)));
        // A timestamp one hour in the future counts as STALE, not fresh.
        write(saved(-HOUR));
        assertEquals("[NOT_LOADED STALE] STALE", send(intent("LOAD")));
    }

    @Test
    public void fileRoundTripKeepsEveryField() throws Exception {
        Playlist p = tracks(ALL_TRACKS, SHUFFLE);
        p.title = "Mix";
        AudioItem b = p.items.get(1);
        b.artist = "Artist";
        b.album = "Album";
        b.year = "1999";
        // An explicit shuffle order, so the test can check it survives the write and read.
        p.shuffledItems = Arrays.asList(p.items.get(2), p.items.get(0), p.items.get(1));
        p.setCurrentIndex(2);
        p.trackPosition = 1234;
        DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0));
        new PlaylistFile(p).write(out);
        out.close();
        Playlist q = read(host.app);
        assertEquals(p, q);
        b = q.items.get(1);
        assertEquals(Arrays.asList("Audio531605", "p", "Mix", ALL_TRACKS, SHUFFLE, 2, 1234, "Artist", "Album", "1999"),
                Arrays.asList(q.folder, q.name, q.title, q.repeatMode, q.shuffleMode, q.getCurrentIndex(), q.trackPosition,
                        b.artist, b.album, b.year));
        // The shuffle order read back matches, item for item, the one written.
        assertEquals(p.shuffledItems, q.shuffledItems);
        // The current track is the one named by trackFile, else trackIndex.
        write(saved(0));
        // saved() names trackFile b.mp3 but trackIndex 0; the current index is 1 because the file
        // name wins.
        assertEquals(1, read(host.app).getCurrentIndex());
        // x.mp3 is not in the items, so the current index falls back to trackIndex 0.
        write(saved(0).replace("trackFile\":\"b", "trackFile\":\"x"));
        assertEquals(0, read(host.app).getCurrentIndex());
    }

    @Test
    public void unreadableContentFailsAndCancelStopsTheRead() throws Exception {
        // Renaming the items key makes the content unreadable as a playlist, and the load ends
        // FAILED.
        write(saved(0).replace("\"items\"", "\"noitems\""));
        PlaylistFile broken = new PlaylistFile();
        broken.load(host.app, FILE);
        assertEquals(PlaylistFile.State.FAILED, broken.state);
        write(saved(0));
        final PlaylistFile file = new PlaylistFile();
        // The wrapped stream sets the file's state to CANCELLED on its first read(byte[]) call,
        // acting as a cancel during the read; load then reports cancelled.
        file.load(new ContextWrapper(host.app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] b) throws IOException {
                        file.state = PlaylistFile.State.CANCELLED;
                        return super.read(b);
                    }
                };
            }
        }, FILE);
        assertTrue(file.isCancelled());
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        // OFF from row 0: next goes to 1, completion goes to 2, next past the end gives -1, and
        // previous gives 0.
        assertEquals("1 2 -1 0", walk(tracks(OFF, SEQUENTIAL), "ncnp"));
        // ONE_TRACK: completion keeps row 0, but next moves to 1; completion keeps 1, next goes 1
        // to 2 and wraps 2 to 0, and previous wraps 0 to 2.
        assertEquals("0 1 1 2 0 2", walk(tracks(ONE_TRACK, SEQUENTIAL), "cncnnp"));
        // ALL_TRACKS wraps both ways: previous from 0 gives 2, next gives 0, and each completion
        // steps forward, 0 to 1 to 2 to 0.
        assertEquals("2 0 1 2 0", walk(tracks(ALL_TRACKS, SEQUENTIAL), "pnccc"));
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist p = tracks(mode, SHUFFLE);
            // Shuffle order is rows 2, 0, 1, so from row 0 the next is row 1; after row 1 the
            // order ends, giving -1 under OFF and wrapping to row 2 otherwise.
            p.shuffledItems = Arrays.asList(p.items.get(2), p.items.get(0), p.items.get(1));
            assertEquals(mode.name(), mode == OFF ? "1 -1" : "1 2", walk(p, "nn"));
            p.setCurrentIndex(0);
            // From row 0, previous in that order is row 2; from row 2 at the start of the order,
            // OFF stays at 2 while the other modes wrap to row 1.
            assertEquals(mode.name(), mode == OFF ? "2 2" : "2 1", walk(p, "pp"));
        }
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetModesThatLast() {
        ActivityController<Audio531605> c = launch();
        Audio531605 a = c.get();
        // Each click cycles repeat OFF to one track, to all tracks, and back to off; only the
        // first two states are lit.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            a.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(a, R.id.indicator_repeat));
            assertEquals(i < 2, lit(a, R.id.indicator_repeat));
        }
        // The service's playlist object is the one the screen's controls change, as the mode
        // assertions below show.
        Playlist p = host.service(AudioService.class).getPlaylist();
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(lit(a, R.id.indicator_shuffle));
        a.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertFalse(lit(a, R.id.indicator_shuffle));
        Menu menu = shadowOf(a).getOptionsMenu();
        boolean moved = false;
        // At most 20 tries, since a shuffle may come out in the original order.
        for (int i = 0; i < 20 && !moved; i++) {
            menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
            moved = !p.shuffledItems.equals(p.items);
        }
        assertTrue(moved);
        // The shuffled list holds every item, so shuffling only reorders.
        assertTrue(p.shuffledItems.containsAll(p.items));
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals(ONE_TRACK, p.repeatMode);
        assertEquals(SHUFFLE, p.shuffleMode);
        // After a full restart, the indicators and checked menu items still show shuffle on and
        // single-track repeat.
        a = restart(c).get();
        assertTrue(lit(a, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a, R.id.indicator_repeat));
        menu = shadowOf(a).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    private ActivityController<Audio531605> launch() {
        ActivityController<Audio531605> c = Robolectric.buildActivity(Audio531605.class).setup();
        host.run();
        return c;
    }

    private ActivityController<Audio531605> restart(ActivityController<Audio531605> c) {
        // host.run() after destroy lets the save on stop finish before the new screen loads the
        // file.
        c.pause().stop().destroy();
        host.run();
        return launch();
    }

    /** Each row as the adapter binds it. */
    private static String rows(Audio531605 a) {
        // Binds a new holder for each adapter position instead of reading laid-out children, so
        // rows outside the visible area count too.
        RecyclerView list = a.findViewById(R.id.recycler);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            s.append(text(row.itemView, R.id.item_title)).append('/').append(text(row.itemView, R.id.item_description)).append(';');
        }
        return s.toString();
    }

    private static CharSequence text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }

    private static int icon(Audio531605 a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Whether the indicator has the accent colour of the play button. */
    private static boolean lit(Audio531605 a, int id) {
        // An indicator counts as lit when its color filter equals the play button's.
        return ((ImageView) a.findViewById(id)).getColorFilter().equals(((ImageView) a.findViewById(R.id.play)).getColorFilter());
    }

    private static Playlist tracks(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        // Three tracks: a as local, b as remote, c as live, with the given repeat and shuffle
        // modes.
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("Audio531605/p", null);
        e.repeatMode = repeat;
        e.shuffleMode = shuffle;
        return e.expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"local", "remote", "live"}).getPlaylist();
    }

    /** Steps n (next), c (track completed), p (previous); the new current indexes. */
    private static String walk(Playlist p, String steps) {
        StringBuilder s = new StringBuilder();
        for (char step : steps.toCharArray()) {
            // 'p' calls previous(); 'c' advances with COMPLETED and any other letter with MANUAL;
            // each result is the new current index.
            s.append(step == 'p' ? p.previous() : p.advance(step == 'c'
                    ? Playlist.AdvanceReason.COMPLETED : Playlist.AdvanceReason.MANUAL)).append(' ');
        }
        return s.toString().trim();
    }

    private static String saved(long age) {
        // Single quotes are swapped for double quotes afterwards; the timestamp is now minus age,
        // so a negative age places it in the future.
        return ("{'id':'Audio531605/playlist_972432_271569_531605','name':'playlist_972432_271569_531605',"
                + "'folder':'Audio531605','repeatMode':'OFF','shuffleMode':'SEQUENTIAL','trackFile':'b.mp3',"
                + "'trackIndex':0,'trackPosition':0,'items':[{'url':'a.mp3','title':'Saved A','description':'first',"
                + "'type':'local'},{'url':'b.mp3','title':'Saved B','description':'second','type':'local'}],"
                + "'shuffled':[1,0],'timestamp':" + (System.currentTimeMillis() - age) + "}").replace('\'', '"');
    }

    private void write(String text) throws IOException {
        FileOutputStream out = host.app.openFileOutput(FILE, 0);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static Playlist read(Context context) throws IOException {
        PlaylistFile file = new PlaylistFile();
        file.load(context, FILE);
        // Builds a Playlist from the loaded file with the context.
        return new Playlist(file, context);
    }

    private Intent intent(String action) {
        // An explicit intent to the manager service, carrying the file name every action here
        // uses.
        return new Intent(MANAGER + "action." + action, null, host.app, Audio531605_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expand() {
        // The four resource array ids that EXPAND reads for files, titles, descriptions and track
        // types.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio531605_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio531605_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio531605_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio531605_track_types);
    }

    /** Starts the intents, runs them, and gives the broadcasts heard and the status stored. */
    private String send(Intent... intents) {
        // Only broadcasts from these intents count; all intents are started before the single
        // host.run(), so they queue together.
        heard.clear();
        for (Intent i : intents) {
            host.app.startService(i);
        }
        host.run();
        return heard + " " + Audio531605_PlaylistManager.getStatus(host.app);
    }
}
