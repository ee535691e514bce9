/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in the status field and in private shared preferences, so the static isLoading, isSaving
 * and isExpanding queries can read progress from any component without a service instance. The
 * static currentPlaylist links the actions: a successful LOAD or EXPAND replaces it, and SAVE and
 * EXPAND read it. CANCEL takes effect in onStartCommand on the main thread, which marks the
 * in-flight PlaylistFile or PlaylistExpander cancelled and raises the cancelled flag that
 * onHandleIntent checks once the current step returns; the queued CANCEL itself does nothing in
 * onHandleIntent.
 */
package clar.turkish.luna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio531605_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "clar.turkish.luna.Audio531605.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "clar.turkish.luna.Audio531605.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "clar.turkish.luna.Audio531605.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "clar.turkish.luna.Audio531605.PlaylistManager.action.SAVE";
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Assigned by the EXPAND branch before expansion starts, so onStartCommand and onDestroy can
     * cancel the running expansion from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned before each load or save begins, so that a CANCEL or onDestroy can mark it
     * CANCELLED while the worker is inside load or write.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it only on success, and
     * SAVE writes whatever it holds, ending in ERROR_SAVING when it is null.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the last stored status; sendError and the PLAYLIST_NOT_LOADED broadcast
     * read it, so callers set the status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio531605_PlaylistManager() {
        super("Audio531605_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the age check in loadPlaylist, whereas a LOAD intent
     * without that extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("clar.turkish.luna.Audio531605.PlaylistManager.action.LOAD", null, context, Audio531605_PlaylistManager.class);
        intent.putExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("clar.turkish.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /** Loads the playlist file; returns null when it is missing, failed, cancelled or older than maxAge (if maxAge > 0). */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Published in the field before load is called, so a CANCEL arriving mid-load can flag
        // this very object.
        this.playlistFile = new Playlist.PlaylistFile();
        try {
            // The clock is read before loading, so the age is measured from the start of the
            // request; with maxAge one day (86,400,000 ms), a file stamped two days earlier gives
            // age 172,800,000 and is STALE.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // A cancelled load sets no status here and returns null; onHandleIntent then sees the
            // cancellation and stores CANCELLED_LOADING.
            if (!this.playlistFile.isCancelled()) {
                // A FAILED load stores ERROR_LOADING, so LOADING does not stay stored.
                if (this.playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = (now - this.playlistFile.timestamp);
                    // A maxAge of 0 or less accepts a file of any age, including one stamped in
                    // the future.
                    if (maxAge <= 0) {
                        playlist = new Playlist(this.playlistFile, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent decides
                        // whether to broadcast it and store it as currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else if ((age < 0) || (age > maxAge)) {
                        // A negative age means the timestamp is later than now; it is treated as
                        // stale, like an over-age file.
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(this.playlistFile, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the general IOException, as Java requires for
            // a subclass, so a missing file reports NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component can poll progress; with no
     * stored value it answers UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("clar.turkish.luna.Audio531605.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // In the code here only setStatus writes this key, using name(), so valueOf maps it
            // back to the constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast names share this prefix, but the extra keys do not; they start with
     * clar.turkish.luna.PlaylistManager.extra.
     */
    public static String getActionPrefix() {
        return "clar.turkish.luna.Audio531605.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio531605_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            // The snapshot is published in playlistFile; onDestroy leaves it alone while the
            // status is SAVING, so stopping the service does not cancel a save.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                Playlist.PlaylistFile file = this.playlistFile;
                file.state = Playlist.PlaylistFile.State.SAVING;
                DataOutputStream stream = null;
                try {
                    // Any existing file of that name is replaced.
                    stream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                    file.write(stream);
                    file.state = Playlist.PlaylistFile.State.DONE;
                } catch (IOException e) {
                    // The state becomes FAILED before the exception is rethrown to the outer
                    // catch.
                    file.state = Playlist.PlaylistFile.State.FAILED;
                    throw e;
                } finally {
                    // Flush runs before close, and the inner finally closes the stream even if
                    // flush throws; an IOException from either still reaches the outer catch and
                    // yields ERROR_SAVING.
                    if (stream != null) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                // Reached only when write, flush and close all succeeded; the PLAYLIST_SAVED
                // broadcast carries the filename.
                this.setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(intent);
                // Returning skips the ERROR_SAVING tail below, which the argument check and the
                // caught IOException both fall into.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.sendError(filename, null);
    }

    /**
     * The STATUS extra is taken from the current status, and FILENAME or PLAYLIST_ID are added
     * only when not null, so receivers must handle their absence.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("clar.turkish.luna.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("clar.turkish.luna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the field first, then stores the enum name; commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("clar.turkish.luna.Audio531605.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Audio531605_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return Audio531605_PlaylistManager.getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = Audio531605_PlaylistManager.getStatus(wrapper);
        // EXPANDING counts here and in isSaving too; an expansion can end with savePlaylist when
        // SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = Audio531605_PlaylistManager.getStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService runs onCreate before any onHandleIntent, so the broadcaster is ready for
        // every request.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in flight is marked CANCELLED, except while the status is SAVING, so a
        // save under way is left to finish.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null)
                && ((this.playlistFile.state == Playlist.PlaylistFile.State.LOADING)
                || (this.playlistFile.state == Playlist.PlaylistFile.State.SAVING))) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // An expander that is still pending or expanding is cancelled as the service goes down.
        if ((this.expander != null)
                && ((this.expander.state == Playlist.PlaylistExpander.State.PENDING)
                || (this.expander.state == Playlist.PlaylistExpander.State.EXPANDING))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time; a CANCEL queued behind a request
     * only reaches here afterwards.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (Audio531605_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request as
                // soon as it starts.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME");
                // Without the extra, the max age is 24 hours.
                long maxAge = intent.getLongExtra("clar.turkish.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation has three signals: the service flag, the PlaylistFile and the
                    // expander field; any one of them turns the result into CANCELLED_LOADING and
                    // an ERROR broadcast.
                    if (!this.cancelled) {
                        boolean fileNotCancelled = (this.playlistFile == null) || (!this.playlistFile.isCancelled());
                        if (fileNotCancelled && ((this.expander == null) || (!this.expander.isCancelled()))) {
                            if (playlist != null) {
                                Intent loaded = new Intent();
                                loaded.setAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a load that returned a
                                // playlist and was not cancelled.
                                Audio531605_PlaylistManager.currentPlaylist = playlist;
                                loaded.putExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME", filename);
                                loaded.putExtra("clar.turkish.luna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(loaded);
                            } else {
                                Intent notLoaded = new Intent();
                                notLoaded.setAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND
                                // or ERROR_LOADING.
                                notLoaded.putExtra("clar.turkish.luna.PlaylistManager.extra.STATUS", this.status.name());
                                notLoaded.putExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME", filename);
                                this.broadcaster.sendBroadcast(notLoaded);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                            this.sendError(filename, null);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.sendError(filename, null);
                    }
                }
            } else if (Audio531605_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so the whole expansion works from
                // the same playlist even if setCurrentPlaylist runs meanwhile.
                Playlist current = Audio531605_PlaylistManager.currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("clar.turkish.luna.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("clar.turkish.luna.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("clar.turkish.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("clar.turkish.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test because "".equals(null) is false; with the
                    // flag set, savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra("clar.turkish.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, current.id);
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Published in the field before the arrays are read, so a CANCEL
                            // during expansion can reach it.
                            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expander;
                            expander.title = current.title;
                            expander.trackFile = current.trackFile;
                            expander.trackIndex = current.trackIndex;
                            expander.trackPosition = current.trackPosition;
                            // A null result here leads to ERROR_EXPANDING below, unless the
                            // expander reports cancellation first.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                    // Checked even when the cancelled flag skipped expansion; cancellation takes
                    // precedence over any result.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.sendError(null, playlistId);
                    } else if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, as the load path hands over
                        // its result; it replaces the static field afterwards.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio531605_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("clar.turkish.luna.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                        // The save runs after PLAYLIST_EXPANDED is sent, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.sendError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand; the ERROR broadcast
                    // then has neither a filename nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError(null, null);
                }
            } else if (Audio531605_PlaylistManager.ACTION_SAVE.equals(action)) {
                // savePlaylist stores SAVING again; a null currentPlaylist or a missing filename
                // ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio531605_PlaylistManager.currentPlaylist, intent.getStringExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancelling is handled in onStartCommand.
                if (Audio531605_PlaylistManager.ACTION_CANCEL.equals(action)) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent is delivered, so CANCEL
        // takes effect while the worker is still busy rather than waiting in the queue.
        if ((intent != null) && (Audio531605_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which applies its own cancellation checks.
            this.stopSelf();
        }
        // Unlike AudioCacheLoader, the CANCEL intent is still passed to super and so queued;
        // onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
