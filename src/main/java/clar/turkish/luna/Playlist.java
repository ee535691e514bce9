/*
 * Holds a playlist's tracks, a shuffled copy of their order, the repeat and shuffle modes and the
 * current track, and moves between tracks through advance and previous. PlaylistExpander builds a
 * playlist from parallel track arrays, PlaylistFile writes it as UTF-8 JSON and loads it back, and
 * the Playlist(PlaylistFile, Context) constructor turns a loaded file into a live playlist. The
 * current track is kept twice: currentIndex for playing, and trackFile with trackIndex for saving.
 * restoreTrack maps that saved pair back to an index. Every file read and write holds one static
 * lock.
 */
package clar.turkish.luna;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its shuffle order, repeat and shuffle modes and the current
 * track. Built by PlaylistExpander, saved and read back as JSON by PlaylistFile.
 */
public class Playlist {
    /** Held by every playlist file read or write; sync waits on it. */
    private static final Object LOCK = new Object();

    /**
     * matches, equals and hashCode all rest on this id.
     */
    public String id;
    public String name;
    public String title;
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * step uses this order only in SHUFFLE mode and only while its size equals that of items;
     * otherwise it plays items in order.
     */
    public List<AudioItem> shuffledItems = new ArrayList<>();
    /**
     * PlaylistFile does not save this, so a playlist made from a file starts Stopped;
     * PlaylistAdapter reads it to draw the current row's icon.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * setCurrentIndex keeps trackFile and trackIndex in step with currentIndex, and restoreTrack
     * reads them back.
     */
    public String trackFile;
    public int trackIndex = -1;
    /**
     * Carried through build, write and load; no method here changes it.
     */
    public int trackPosition;
    /**
     * Either -1 for no current track or an index that was checked against items when it was set.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the loaded playlist's fields but shares its item lists instead of copying them, so a
     * change to one playlist's items shows in both. file must hold a playlist, from a load that
     * reached DONE or from the PlaylistFile(Playlist) constructor. playerState is not taken and
     * stays Stopped.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist p = file.playlist;
        this.id = p.id;
        this.name = p.name;
        this.title = p.title;
        this.folder = p.folder;
        this.items = p.items;
        this.shuffledItems = p.shuffledItems;
        this.repeatMode = p.repeatMode;
        this.shuffleMode = p.shuffleMode;
        this.trackFile = p.trackFile;
        this.trackIndex = p.trackIndex;
        this.trackPosition = p.trackPosition;
        // Needed because currentIndex itself is never saved.
        this.restoreTrack();
    }

    public static void sync() {
        // The block is empty. It returns only once no load or write holds the lock, so a caller
        // can use it to wait for one in progress.
        synchronized (LOCK) {
        }
    }

    public static boolean hasSavedPlaylist(Context context) {
        // The name comes from the runtime class of context, so each class checks for a file under
        // its own name.
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return this.items.size();
    }

    public AudioItem itemAt(int i) {
        return this.isValidIndex(i) ? this.items.get(i) : null;
    }

    public String urlAt(int i) {
        AudioItem item = this.itemAt(i);
        return (item != null) ? item.url : null;
    }

    public boolean isValidIndex(int i) {
        return (i >= 0) && (i < this.items.size());
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /** Also remembers the track (trackIndex, trackFile) for the saved file. */
    public void setCurrentIndex(int i) {
        // An out-of-range i clears the track: currentIndex and trackIndex become -1, and trackFile
        // becomes null because urlAt returns null.
        this.currentIndex = this.isValidIndex(i) ? i : -1;
        this.trackIndex = this.currentIndex;
        this.trackFile = this.urlAt(i);
    }

    public AudioItem getCurrentItem() {
        return this.itemAt(this.currentIndex);
    }

    public boolean matches(Playlist other) {
        return (other != null) && TextUtils.equals(this.id, other.id);
    }

    /**
     * Also true for -1 when there is no current track.
     */
    public boolean canAct(int i) {
        return i == this.getCurrentIndex();
    }

    public void shuffle() {
        // Shuffles a copy, so the play order in items stays as it was; load does not call this and
        // uses the saved order instead.
        this.shuffledItems = new ArrayList<>(this.items);
        Collections.shuffle(this.shuffledItems);
    }

    public int previous() {
        return this.step(-1);
    }

    /** A COMPLETED track repeats under ONE_TRACK; anything else moves on by the modes. */
    public int advance(AdvanceReason reason) {
        // Under ONE_TRACK a finished track is returned again and no state changes. A MANUAL
        // advance still moves on, and with no current track it steps as in any other mode.
        if ((reason == AdvanceReason.COMPLETED) && (this.repeatMode == RepeatMode.ONE_TRACK)
                && (this.currentIndex != -1)) {
            return this.currentIndex;
        }
        return this.step(1);
    }

    /** Moves through the play order; past an end it wraps, or with OFF stops (-1 after the last, 0 before the first). */
    private int step(int delta) {
        // A shuffle order of a different size than items is ignored, and play falls back to plain
        // order.
        List<AudioItem> order = ((this.shuffleMode == ShuffleMode.SHUFFLE)
                && (this.shuffledItems.size() == this.items.size())) ? this.shuffledItems : this.items;
        int n = order.size();
        // With no current track this gives -1, also in the shuffled list because indexOf(null) is
        // -1. So advancing starts at the first track of the chosen order.
        int pos = ((order == this.items) ? this.currentIndex : order.indexOf(this.getCurrentItem())) + delta;
        // Example with 3 tracks on track 2, advancing: pos 3 ≥ 3, so OFF gives -1 (stop) and the
        // other modes wrap to 0. Going back from track 0 gives -1, which OFF turns into 0 and the
        // others into 2.
        if (pos >= n) {
            pos = (this.repeatMode == RepeatMode.OFF) ? -1 : 0;
        } else if (pos < 0) {
            pos = (this.repeatMode == RepeatMode.OFF) ? 0 : n - 1;
        }
        // A shuffled position is mapped back to that item's index in items, because currentIndex
        // always indexes items. An empty list ends at -1 in every mode: pos becomes -1 or 0, and
        // both fail the range check.
        this.setCurrentIndex(((pos < 0) || (pos >= n)) ? -1 : (order == this.items) ? pos : this.items.indexOf(order.get(pos)));
        return this.currentIndex;
    }

    /** The current track is the one whose url is trackFile, else trackIndex. */
    private void restoreTrack() {
        int i = -1;
        // The url is matched first, so the same track is found after the order of items has
        // changed. Example: trackFile "b" in [a, b, c] with trackIndex 0 gives 1; with no "b" it
        // gives 0; an out-of-range trackIndex gives -1.
        for (int j = 0; (this.trackFile != null) && (j < this.items.size()); j++) {
            if (this.trackFile.equals(this.items.get(j).url)) {
                i = j;
                break;
            }
        }
        // Sets currentIndex directly and leaves trackFile and trackIndex as they were loaded.
        this.currentIndex = (i != -1) ? i : this.isValidIndex(this.trackIndex) ? this.trackIndex : -1;
    }

    @Override
    public boolean equals(Object o) {
        // Two null ids count as a match through TextUtils.equals. hashCode uses only the id, which
        // equal playlists always share.
        return (o instanceof Playlist) && this.matches((Playlist) o) && this.items.equals(((Playlist) o).items);
    }

    @Override
    public int hashCode() {
        return (this.id != null) ? this.id.hashCode() : 0;
    }

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum AdvanceReason {MANUAL, COMPLETED}

    public enum ExpansionType {AUTOMATIC}

    /**
     * Builds a playlist from the track arrays. key is "folder/name" and becomes the playlist id;
     * the remembered track (trackFile, trackIndex, trackPosition) is restored on the result.
     */
    public static class PlaylistExpander {
        public enum Source {RESOURCES}

        public enum State {PENDING, EXPANDING, DONE, CANCELLED}

        public String key;
        public Source source;
        public ExpansionType expansionType;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String expanderClassName;
        public String title;
        public String trackFile;
        /**
         * With no trackFile, a new non-empty playlist starts on its first track through this
         * default.
         */
        public int trackIndex = 0;
        public int trackPosition;
        /**
         * state and cancelled are volatile, so a cancel from another thread is seen by build's
         * loop and by anyone reading state.
         */
        public volatile State state = State.PENDING;
        private volatile boolean cancelled;
        private Playlist playlist;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.key = id;
        }

        /**
         * The arrays are parallel: for each index in files, build reads that index of every array,
         * so titles, descriptions and types must be at least as long as files.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /** The playlist with the tracks set so far (none without setTracks); null when cancelled. */
        public Playlist build() {
            Playlist p = new Playlist();
            // key must contain a '/'. folder is the part before the first slash and name is the
            // rest, so "music/rock" gives folder "music" and name "rock".
            int slash = this.key.indexOf('/');
            p.id = this.key;
            p.folder = this.key.substring(0, slash);
            p.name = this.key.substring(slash + 1);
            p.title = this.title;
            p.shuffleMode = this.shuffleMode;
            p.repeatMode = this.repeatMode;
            p.trackFile = this.trackFile;
            p.trackIndex = this.trackIndex;
            p.trackPosition = this.trackPosition;
            for (int i = 0; (this.files != null) && (i < this.files.length); i++) {
                // Checked before each track, so cancel stops a long build partway; the partial
                // playlist is dropped.
                if (this.cancelled) {
                    return null;
                }
                p.items.add(new AudioItem(this.files[i], this.titles[i], this.descriptions[i], this.types[i]));
            }
            // Shuffling here gives every new playlist a shuffle order the same size as items.
            p.shuffle();
            // Must follow the loop, since it searches the finished items for trackFile.
            p.restoreTrack();
            return p;
        }

        /**
         * Runs build on the calling thread. state moves to EXPANDING, then to DONE with a
         * playlist, or to CANCELLED with null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.state = State.EXPANDING;
            this.setTracks(files, titles, descriptions, types);
            this.playlist = this.build();
            this.state = (this.playlist != null) ? State.DONE : State.CANCELLED;
            return this;
        }

        public Playlist getPlaylist() {
            return this.playlist;
        }

        public void cancel() {
            // Only sets the flags; build stops at its next track, and a playlist that is already
            // built stays available from getPlaylist.
            this.cancelled = true;
            this.state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }
    }

    /**
     * A playlist's saved file: JSON text with every field, the items and the shuffle order (as
     * item indexes), and the time it was saved.
     */
    public static class PlaylistFile {
        public enum State {LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * volatile, so a CANCELLED state set from another thread is seen by load's loops.
         */
        public volatile State state;
        /**
         * Milliseconds from System.currentTimeMillis, set by write or read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        /** Reads the file; returns early once the state is CANCELLED. */
        public void load(Context context, String filename) throws IOException {
            // The lock is held for the whole read and parse, so a load and a write never run at
            // once.
            synchronized (LOCK) {
                this.state = State.LOADING;
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // A missing file throws FileNotFoundException, an IOException, leaving state
                // LOADING.
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // On cancel, load returns with state still CANCELLED and playlist
                        // unchanged; the finally still closes the stream.
                        if (this.isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                try {
                    // The catch turns any JSON error, unknown enum name or bad index below into
                    // FAILED, and no playlist is kept. Keys read with optString come back as null
                    // when absent.
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    Playlist p = new Playlist();
                    p.id = json.optString("id", null);
                    p.name = json.optString("name", null);
                    p.title = json.optString("title", null);
                    p.folder = json.optString("folder", null);
                    // getString and getInt throw when the key is absent, so the modes, trackIndex,
                    // trackPosition, items, shuffled and timestamp are required.
                    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    p.trackFile = json.optString("trackFile", null);
                    p.trackIndex = json.getInt("trackIndex");
                    p.trackPosition = json.getInt("trackPosition");
                    JSONArray items = json.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        if (this.isCancelled()) {
                            return;
                        }
                        JSONObject o = items.getJSONObject(i);
                        AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                                o.optString("description", null), o.optString("type", null));
                        item.artist = o.optString("artist", null);
                        item.album = o.optString("album", null);
                        item.year = o.optString("year", null);
                        p.items.add(item);
                    }
                    JSONArray order = json.getJSONArray("shuffled");
                    for (int i = 0; i < order.length(); i++) {
                        // Each entry is an index into items, as written by write; an index outside
                        // items throws and the load fails.
                        p.shuffledItems.add(p.items.get(order.getInt(i)));
                    }
                    this.timestamp = json.getLong("timestamp");
                    // Set only after everything has parsed, so a failed or cancelled load never
                    // leaves a partial playlist here.
                    this.playlist = p;
                    this.state = State.DONE;
                } catch (JSONException | RuntimeException e) {
                    this.state = State.FAILED;
                }
            }
        }

        /** Writes the playlist as UTF-8 JSON, stamped with the current time. */
        public void write(DataOutputStream out) throws IOException {
            synchronized (LOCK) {
                Playlist p = this.playlist;
                try {
                    JSONArray items = new JSONArray();
                    for (AudioItem item : p.items) {
                        items.put(new JSONObject().put("url", item.url).put("title", item.title)
                                .put("description", item.description).put("artist", item.artist)
                                .put("album", item.album).put("year", item.year).put("type", item.type));
                    }
                    JSONArray order = new JSONArray();
                    for (AudioItem item : p.shuffledItems) {
                        // Stores positions in items instead of the items themselves; load rebuilds
                        // the shuffled list from them.
                        order.put(p.items.indexOf(item));
                    }
                    this.timestamp = System.currentTimeMillis();
                    JSONObject json = new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
                            .put("folder", p.folder).put("repeatMode", p.repeatMode.name())
                            .put("shuffleMode", p.shuffleMode.name()).put("trackFile", p.trackFile)
                            .put("trackIndex", p.trackIndex).put("trackPosition", p.trackPosition)
                            .put("items", items).put("shuffled", order).put("timestamp", this.timestamp);
                    out.write(json.toString().getBytes("UTF-8"));
                } catch (JSONException e) {
                    // Wraps JSON errors so callers handle only IOException.
                    throw new IOException(e);
                }
            }
        }
    }
}
