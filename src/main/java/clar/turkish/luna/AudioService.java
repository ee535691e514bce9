/*
 * Plays one playlist's tracks through a single MediaPlayer, driven by start-intent actions and
 * reporting state, track changes and errors as local broadcasts. A PLAY for a playlist id other
 * than the loaded one stores the index and sends the load intent; a later onPlaylistLoaded or
 * onPlaylistExpanded posts to the main thread, where takePlaylist either starts the awaited
 * playlist or swaps in a matching copy of the current one. play builds and prepares the player;
 * onPrepared starts it only if the state is still Preparing, so a pause during preparation holds
 * it. The static instance links those static hand-overs to the running service.
 */
package clar.turkish.luna;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer: assets from the playlist folder, remote
 * files from the audio cache or the network, live streams from the network. Commands arrive as
 * start intents; state changes go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    /** The running instance, for the playlist hand-overs of the playlist manager. */
    private static AudioService instance;
    /** Index played when a handed-over playlist starts by itself (autoStart). */
    public int trackIndex;
    /**
     * Set by a PLAY that has to wait for its playlist; takePlaylist clears it when the awaited id
     * arrives, so only one hand-over starts playback by itself.
     */
    private boolean autoStart;
    /** Id of the playlist a PLAY waits for. */
    private String waitingId;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True from onPrepared until release; position, duration, seeking and resuming check it before
     * touching the player.
     */
    private boolean prepared;
    /**
     * True when the current item plays from its URL; false for assets and for remote files found
     * in the cache.
     */
    private boolean streaming;
    private PlayerState state = PlayerState.Stopped;

    public String getPlayAction() {
        return "clar.turkish.luna.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "clar.turkish.luna.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "clar.turkish.luna.audio.action.STOP";
    }

    public String getNextAction() {
        return "clar.turkish.luna.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "clar.turkish.luna.audio.action.PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Negative indexes become 0.
            int index = Math.max(intent.getIntExtra("clar.turkish.luna.extra.TRACK_INDEX", 0), 0);
            String id = intent.getStringExtra("clar.turkish.luna.extra.PLAYLIST_ID");
            // Example: playlist "b" is loaded and a PLAY for "a" arrives, so the request is stored
            // and the load intent sent; a PLAY without an id, or for the loaded id, plays at once.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // The play waits until the manager hands this playlist over.
                waitingId = id;
                trackIndex = index;
                autoStart = true;
                try {
                    ((PendingIntent) intent.getParcelableExtra("clar.turkish.luna.extra.PLAYLIST_LOAD_INTENT")).send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // MediaPlayer.pause is called only on a started player; a Paused or Stopped state
            // stays as it is.
            if (state == PlayerState.Playing) {
                player.pause();
            }
            // A pause while preparing keeps the prepared player paused.
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) && playlist != null) {
            // advance and previous give the index to play; play stops the service when the
            // playlist has no item there.
            play(playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (getPreviousAction().equals(action) && playlist != null) {
            play(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    /** Plays the item at index; resumes it when it is the paused track; stops when there is none. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.itemAt(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // The index becomes current even when the call only resumes the paused track.
        playlist.setCurrentIndex(index);
        // Resume case, the same item is paused: if it is not yet prepared, going back to Preparing
        // lets onPrepared start it.
        if (state == PlayerState.Paused && AudioItem.isSameItem(item, currentItem)) {
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
            return;
        }
        // The old player is released first, so at most one MediaPlayer exists; release also clears
        // prepared.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                streaming = false;
                // Local items are asset paths under the playlist folder, e.g. folder "music" and
                // url "a.mp3" open asset "music/a.mp3"; setDataSource does not need the descriptor
                // after it returns.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Only remote items can come from the cache, and only when the audio_cache.dat map
                // is registered and marks the file downloaded and present; live items and
                // everything else stream from the URL.
                AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
                String path = map != null && item.isDownloadable() ? map.getDownloadedPath(item.url) : null;
                streaming = path == null;
                player.setDataSource(streaming ? item.url : path);
            }
            // prepareAsync returns at once; onPrepared or onError follows through the listeners
            // set above.
            player.prepareAsync();
        } catch (Exception e) {
            // A failure to open or set the source goes through onError, which stops the service
            // and broadcasts ERROR, so the track broadcasts below are skipped.
            onError(player, 0, 0);
            return;
        }
        broadcast(new Intent("clar.turkish.luna.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("clar.turkish.luna.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("clar.turkish.luna.extra.NOW_PLAYING_TEXT", getTitle()));
        // The player's callbacks run later on this thread's looper, so onPrepared already sees
        // Preparing.
        setState(PlayerState.Preparing);
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlayerState.Stopped);
        // stopSelf ends the service once no client is bound; onDestroy then releases again and
        // clears instance.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, which takePlaylist carries over to a
            // replacement copy.
            playlist.playerState = state;
        }
        broadcast(new Intent("clar.turkish.luna.broadcast.STATE_CHANGED").putExtra("clar.turkish.luna.extra.STATE", state.name())
                .putExtra("clar.turkish.luna.extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // After a pause during preparation the state is Paused, and the prepared player stays
        // unstarted until a PLAY of the same item resumes it.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the next index; play stops the service when that index holds no item.
        play(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        stop();
        broadcast(new Intent("clar.turkish.luna.broadcast.ERROR").putExtra("clar.turkish.luna.extra.ERROR_MESSAGE", getString(R.string.error_playing_track)));
        return true;
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the manager's worker thread: the running instance takes the playlist on the main thread. */
    private static void handOver(final Playlist playlist) {
        // Posting to the main looper runs the hand-over on the thread that handles start commands
        // and the player callbacks, so playlist and state are not changed from two threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && playlist != null) {
                    instance.takePlaylist(playlist);
                }
            }
        });
    }

    private void takePlaylist(Playlist newPlaylist) {
        // Only the playlist whose id a PLAY is waiting for starts by itself, at the stored
        // trackIndex.
        if (autoStart && newPlaylist.id != null && newPlaylist.id.equals(waitingId)) {
            autoStart = false;
            playlist = newPlaylist;
            play(trackIndex);
        } else if (newPlaylist.matches(playlist)) {
            AudioItem current = playlist.getCurrentItem();
            for (int i = 0; current != null && i < newPlaylist.size(); i++) {
                if (current.url.equals(newPlaylist.urlAt(i))) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
            // The new copy takes over the running state, since setState writes only to the
            // playlist held at that moment.
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Nothing is playing, preparing or paused. */
    public boolean isAtEnd() {
        return state == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public int getPosition() {
        // -1 before preparation finishes and after release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent("clar.turkish.luna.broadcast.POSITION_CHANGED").putExtra("clar.turkish.luna.extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getDefaultShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }
}
