/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls. Playback runs through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built from resource arrays or loaded, expanded and
 * saved by Audio531605_PlaylistManager, which hands playlists back through a static slot and local
 * broadcasts that PlaylistManagerReceiver applies. onStart binds both services and registers three
 * local receivers, and onStop saves the playlist and undoes each of these, so service calls are
 * only reliable between the two. Shuffle and repeat modes live in shared preferences and are
 * copied onto both the local and the service playlist, while context menu actions set ringtones
 * after a permission flow, share tracks, manage cached downloads and open a track info dialog
 * filled by background lookup tasks.
 */
package clar.turkish.luna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Passed to the adapter in refreshAdapter as both its item click listener and its context menu
 * listener, so row taps reach onItemClick and long presses reach onCreateItemContextMenu.
 */
public class Audio531605 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static final String ACTIVITY_NAME = "Audio";

	private static boolean sEnabled = true;
	/**
	 * Shared by every instance in the process, so the support check in isSupported runs once until
	 * the process ends.
	 */
	private static ActivityState sActivityState = new ActivityState();

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Key stored on every playlist built here; the part before the first slash also serves as the
	 * asset folder fallback in onPrepareDialog.
	 */
	private static final String PLAYLIST_KEY = "Audio531605/playlist_972432_271569_531605";
	/**
	 * File name the playlist manager loads from and saves to; load, save, expand and the download
	 * autoplay intent all pass this same name.
	 */
	private static final String PLAYLIST_FILE = "Audio531605_playlist.json";

	// Intent Requests
	private static final int ACTION_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog: DLG_GET_TRACK_INFO is the progress dialog while a lookup runs,
	 * DLG_TRACK_INFO the result dialog that follows it.
	 */
	static final int DLG_TRACK_INFO = 2;
	static final int DLG_GET_TRACK_INFO = 3;

	// Intent extras
	private static final String EXTRA_LIST_INDEX = "listIndex";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, not in
	 * onRestoreInstanceState.
	 */
	private static final String EXTRA_SHOWING_DIALOG = "ShowingTrackInfo";

	private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String EXTRA_NEED_REFRESH = "NeedRefreshAction";
	private static final String EXTRA_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	private static final String EXTRA_BAD_URL = "LastBad7Html";

	private static final String EXTRA_STATUS_TEXT = "StatusText";

	private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Key for the AudioItem whose lookup was running, so onCreate can treat the lookup as still in
	 * progress after recreation.
	 */
	private static final String EXTRA_GETTING_METADATA = "GettingTrackInfo";

	/**
	 * Position of this class in the activity_000_classes array, found once in onCreate; -1 until
	 * then and passed to ActivityTitles for the fallback share text.
	 */
	int activityIndex = -1;

	// additional permission request info
	private int pendingPermissionType = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and playlist position held across the
	 * permission dialogs and system screens; -1 in both means nothing is pending, and each way out
	 * of the flow resets both.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Playlist shown in the list; null until built from resources or delivered by the playlist
	 * manager, and swapped for the service's own instance in onServiceConnected when the two
	 * match.
	 */
	private Playlist playlist;
	private AudioCacheManager pendingTask;

	// AudioService
	private AudioService audioService;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only if both are false, so a bind still pending is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// AudioCacheService
	private boolean cacheServiceBound;
	/**
	 * Set from the binder in cacheConnection and not cleared on unbind, so startCacheSync checks
	 * cacheServiceBound as well.
	 */
	private AudioCacheService audioCacheService;

	// PlayerType
	private PlayerType playerType = PlayerType.STREAM;

	// Track info
	AudioItem trackInfoItem;
	/**
	 * Values shown by the track info dialog; kept in fields and saved to the bundle so the dialog
	 * can be redrawn after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose lookup failed; volatile so a write from any thread is seen
	 * by hasChangedUrl.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the result dialog is meant to be visible; updateTrackInfoViews does nothing when
	 * it is false.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;

	// Menu actions
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a refresh-progress request made before the options menu existed,
	 * so onCreateOptionsMenu can start it; needRefresh decides whether the refresh item stays in
	 * the menu at all.
	 */
	private boolean progressWhenReady;
	private boolean needRefresh;
	private boolean retainingInstance;

	// UI
	private Toast statusToast = null;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Defaults used only until applyThemeColors runs at the end of onCreate.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * Background color of the inflated controls bar, taken from onColorsChanged.
	 */
	private int controlsColor;

	// Controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	// Blinker
	private boolean titleVisible = false;

	// Context menu and sharing options
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private LocalBroadcastManager localBroadcastManager;

	// local broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Current status for when autoplaying after refresh
	private boolean pendingPlaylistRefresh;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed by
	 * whichever of refreshAdapter or onServiceConnected first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private String statusText;

	private CacheSyncTask cacheSyncTask;

	private int displayRotation = -1;

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread
	 * after the current callback returns.
	 */
	private final Handler handler = new Handler();

	@Override
	protected final String getActivityName() {
		return ACTIVITY_NAME;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio531605_activity_title);
	}

	@Override
	protected final boolean isSupported() {
		// Computed once per process through the static sActivityState. The left operand compares
		// two equal literals and is false, so support rests on PlatformSupport.getSupportInfo
		// returning non-null.
		if (!sActivityState.checked) {
			sActivityState.supported = !"none".equals("none")
					|| PlatformSupport.getSupportInfo(this) != null;
			sActivityState.checked = true;
		}
		return sActivityState.supported;
	}

	@Override
	protected final void applyLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void initAds() {
		super.initAds();

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected final void onColorsChanged(final int contentColor, final int listColor) {
		// -1 means no content color was given; the controls keep their current background in that
		// case.
		if (contentColor != -1) {
			controlsColor = contentColor;

			LinearLayout controlHolder = (LinearLayout) findViewById(R.id.music_controls);

			if (controlHolder != null) {
				controlHolder.setBackgroundColor(controlsColor);
			}
		}

		applyThemeColors(listColor);
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void applyThemeColors(int listColor) {
		// With no list color the accent comes from the toolbar theme made readable; a themeId of 0
		// means the attribute is unset and the accent keeps its previous value.
		if (listColor == -1) {
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				Context themeLight = ThemeUtils.createThemeContext(this, themeId);
				accentColor = ThemeUtils.toReadableColor(themeLight);
			}
		} else {
			accentColor = listColor;
		}

		// The shuffle and repeat indicators use iconColor, a blend of the accent with the toolbar
		// theme, so their off state differs from the accent-tinted controls; without a toolbar
		// theme both colors are equal.
		iconColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			Context themeLight = ThemeUtils.createThemeContext(this, toolbarTheme);
			iconColor = ThemeUtils.blendWith(themeLight, accentColor);
		}

		// SRC_IN tints only the opaque pixels of each icon, so the icon shape is kept and only its
		// color changes.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffle != null) {
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeat != null) {
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's place in it. When the service
	 * holds a different playlist that does not match newPlaylist, the method returns without
	 * touching the service. Otherwise the current index is carried over: the service's own index
	 * if it still points at the item being played, else the position of that item in newPlaylist,
	 * found by equals and then by URL. The player state is copied before the playlist is set.
	 */
	private void replacePlaylistFromService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.sync();

				// When the service already holds a playlist equal to the one shown, no index
				// search runs and only the player state is copied.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if the item at that index is the one the
					// service reports as current; otherwise the index is rebuilt from newPlaylist.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						index = -1;

						if (current != null) {
							// Look for the same item first, then for an item with the same url
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();

								// An exact item match is tried first. The loop below falls back
								// to a case-insensitive URL match, so a rebuilt item with the same
								// source is still found.
								for (int i = 0; i < size; i++) {
									if (current.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}

							if (index == -1) {
								String url = current.url;

								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();

									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}

					// Example: the service plays an item whose URL sits at position 5 of
					// newPlaylist under a different object; the exact loop finds nothing, the URL
					// loop gives 5, and the current index becomes 5. A miss leaves -1, which is
					// applied only if isValidIndex accepts it.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Inflates the controls, wires the buttons, restores dialog and menu state from the bundle,
	 * and then either asks the playlist manager for a saved playlist or builds one from the
	 * resource arrays. The playlist may still be null when this returns; PLAYLIST_LOADED or
	 * PLAYLIST_EXPANDED fill it in later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.show();
			actionBar.setTitle(R.string.Audio531605_activity_title);
		}

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id set in the music_controls layout instead of
			// taking the stub's id.
			controlStub.setInflatedId(View.NO_ID);

			View controlHolder = controlStub.inflate();

			if (controlHolder == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relaying out itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Matches the runtime class name against the package name plus each array entry; an entry
		// equal to this class's simple name gives that entry's index, and no match leaves -1.
		if (activityIndex == -1) {
			String[] classes = getActivityClasses();
			String classBase = getClass().getName();
			String prefix = getPackageName() + ".";

			int size = classes.length;

			for (int i = 0; i < size; ++i) {
				String className = prefix + classes[i];

				if (classBase.equals(className)) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean startProgress = false;

		// A showing result dialog or a lookup still in progress both set startProgress, which
		// forces a max age of 0 for the playlist load below.
		if (savedInstanceState != null) {
			startProgress = savedInstanceState.getBoolean(EXTRA_SHOWING_DIALOG);
			showingTrackInfo = startProgress;
			lastBadUrl = savedInstanceState.getString(EXTRA_BAD_URL);

			// A non-null item means the lookup dialog was up when the activity was destroyed.
			trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_METADATA);
			if (trackInfoItem != null) {
				startProgress = true;
			}

			trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);

			// Puts the last status line back on the title view at once instead of waiting for the
			// service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These options menu extras
			progressWhenReady = savedInstanceState.getBoolean(EXTRA_PROGRESS_WHEN_READY);

			needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		pendingPlaylistRefresh = false;

		// If the playlist manager is idle, a saved playlist is loaded with a 24-hour max age. While a
		// track-info dialog is being restored, 0 is passed instead. Without a saved playlist, one is
		// built directly from the resource arrays.
		if (!Audio531605_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.hasSavedPlaylist(this);

			if (playlistExpandable) {
				needRefresh = true;

				long maxAge = !showingTrackInfo && !startProgress ? DateUtils.DAY_IN_MILLIS : 0L;
				requestPlaylistLoad(maxAge);
			} else {
				// Build new playlist object
				Playlist.PlaylistExpander p = new Playlist
						.PlaylistExpander(this);

				// Built synchronously from the four parallel resource arrays, so the list is
				// usable at once without the playlist manager.
				p.key = PLAYLIST_KEY;
				p.source = Playlist.PlaylistExpander.Source.RESOURCES;

				Resources r = getResources();

				String[] files = r.getStringArray(R.array.Audio531605_track_files);
				String[] titles = r.getStringArray(R.array.Audio531605_track_titles);
				String[] descriptions = r.getStringArray(R.array.Audio531605_track_descriptions);
				String[] trackTypes = r.getStringArray(R.array.Audio531605_track_types);

				p.setTracks(files, titles, descriptions, trackTypes);

				p.expansionType = Playlist.ExpansionType.AUTOMATIC;

				p.shuffleMode = getShuffleMode();
				p.repeatMode = getRepeatMode();

				p.expanderClassName = getClass().getName();

				playlist = p.build();
				// No service is bound yet in onCreate, so this call only sets the adapter and
				// scroll position; autoplay waits for onServiceConnected.
				refreshAdapter();
			}
		} else {
			// Another load is still running. On a fresh start the flags are worked out here; after
			// recreation the restored ones are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefresh = playlistExpandable;
			}

			// An expansion in progress is shown as refresh progress, which is deferred through
			// progressWhenReady until the menu exists.
			if (Audio531605_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Done last, after the controls are inflated, so each control found here gets the theme
		// accent.
		applyThemeColors(-1);
	}

	/**
	 * Binds the player and cache services and registers the three local receivers; each step is
	 * guarded so a repeated onStart without onStop adds nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("clar.turkish.luna.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("clar.turkish.luna.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; audioConnection fills audioService
			// once it connects.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// cacheServiceBound is set by the bind request, so onStop also unbinds a connection that
		// is not yet made.
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("clar.turkish.luna.AudioCache.action.START", null,
					this, AudioCacheService.class);
			// The cache service is started as well as bound, so unbinding it in onStop does not by
			// itself end it.
			startService(cacheIntent);
			cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Broadcasts come through LocalBroadcastManager, so only senders in this process reach
			// these receivers.
			IntentFilter filter = new IntentFilter("clar.turkish.luna.broadcast.STATE_CHANGED");
			filter.addAction("clar.turkish.luna.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("clar.turkish.luna.broadcast.POSITION_CHANGED");
			filter.addAction("clar.turkish.luna.broadcast.TRACK_CHANGED");
			filter.addAction("clar.turkish.luna.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("clar.turkish.luna.SetRingtoneService.RINGTONE_SET");
			filter.addAction("clar.turkish.luna.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter bFilter = new IntentFilter(
					"clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_LOADED");
			bFilter.addAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			bFilter.addAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			bFilter.addAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			bFilter.addAction("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.ERROR");
			bFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, bFilter);
		}

		// With no service connected yet this shows the idle state; onServiceConnected calls it
		// again once bound.
		refreshPlayerUi();
	}

	/**
	 * Saves a manager-backed playlist unless a save is already running, stops the cache sync,
	 * unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio531605_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags reset on unbind, so the next onStart binds again. A bind that is requested but
		// not yet connected, or whose service was disconnected, is unbound too.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again; a null seekBar also ends the
		// progressUpdater loop at its next tick.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so its result does not open a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list scroll position and the current track so refreshAdapter can scroll back
		// on the next build.
		savePosition();

		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The lookup item is saved so onCreate can know the progress dialog was up.
		if (trackInfoItem != null) {
			outState.putParcelable(EXTRA_GETTING_METADATA, trackInfoItem);
		}

		outState.putString(EXTRA_BAD_URL, lastBadUrl);
		outState.putBoolean(EXTRA_SHOWING_DIALOG, showingTrackInfo);

		// The scroll offset is read from the live dialog view at save time, since the stored field
		// does not follow the user's scrolling.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(EXTRA_PROGRESS_WHEN_READY, progressWhenReady);
		outState.putBoolean(EXTRA_NEED_REFRESH, needRefresh);
		outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(EXTRA_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Acts only for playlists the playlist manager handles. An EXPANDED status starts a fresh
	 * expansion; a SAVED status reloads the file if it is less than a day old. Any other status
	 * leaves the current playlist in place.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio531605_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Also stores the text in statusText, which is saved with the instance state and compared
	 * against the no_track placeholder elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		// Looked up lazily because onStop and playTrack clear the cached view.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String title) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(title);
		}
	}

	private void setTotalTime(String title) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(title);
		}
	}

	/**
	 * Writes the first fully visible row, or 0 when none is, plus the player state name and
	 * current index; commit writes synchronously, so the values are stored before onPause returns.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt(EXTRA_LIST_INDEX, index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A named preference file shared by all instances, unlike getPreferences, which is keyed by
	 * this activity class.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("clar.turkish.luna" + ".AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored repeat mode, OFF when unset. valueOf throws for a name that is not a
	 * constant and never returns null, so the fallbacks below are reached only when the preference
	 * file itself is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.RepeatMode mode = null;

		if (prefs != null) {
			String valueName = Playlist.RepeatMode.OFF.name();
			valueName = prefs.getString(PREF_REPEAT_MODE, valueName);
			mode = Playlist.RepeatMode.valueOf(valueName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getDefaultRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the unset value.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.ShuffleMode mode = null;

		if (prefs != null) {
			String valueName = Playlist.ShuffleMode.SEQUENTIAL.name();
			valueName = prefs.getString(PREF_SHUFFLE_MODE, valueName);
			mode = Playlist.ShuffleMode.valueOf(valueName);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getDefaultShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
	 * saved by savePosition. With a service bound it also handles a pending autoplay:
	 * autoPlayTrack wins over pendingPlaylistRefresh, and either plays only if the service is at
	 * the end of its playlist or is paused on a playlist that does not match this one.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(EXTRA_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist tempPlaylist = audioService.getPlaylist();
				boolean matches = playlist.matches(tempPlaylist);

				// Example: autoPlayTrack is 3 and the service is paused on another playlist, so
				// track 3 starts; if the service is paused on this same playlist nothing plays,
				// yet autoPlayTrack is still cleared.
				if (audioService.isAtEnd()
						|| audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				pendingPlaylistRefresh = false;
			} else if (pendingPlaylistRefresh) {
				Playlist tempPlaylist = audioService.getPlaylist();
				boolean matches = playlist.matches(tempPlaylist);

				if (audioService.isAtEnd()
						|| audioService.isPaused() && !matches) {
					playTrack(0);
				}

				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays named by id,
	 * then save it to PLAYLIST_FILE. The trackless expander carries the key, expansion type and
	 * current modes through the manager's static slot. The result arrives as PLAYLIST_EXPANDED,
	 * which replaces the playlist and stops the progress started here.
	 */
	private void expandPlaylist() {
		Intent expandInt = new Intent("clar.turkish.luna.Audio531605.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio531605_PlaylistManager.class);

		/* Build new playlist object */
		Playlist.PlaylistExpander p = new Playlist
				.PlaylistExpander(this);

		p.key = PLAYLIST_KEY;

		p.expansionType = Playlist.ExpansionType.AUTOMATIC;

		p.shuffleMode = getShuffleMode();
		p.repeatMode = getRepeatMode();

		p.expanderClassName = getClass().getName();

		Audio531605_PlaylistManager.setCurrentPlaylist(p.build());

		expandInt.putExtra("clar.turkish.luna.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio531605_track_files);
		expandInt.putExtra("clar.turkish.luna.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio531605_track_titles);
		expandInt.putExtra("clar.turkish.luna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio531605_track_descriptions);
		expandInt.putExtra("clar.turkish.luna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio531605_track_types);

		expandInt.putExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE);
		expandInt.putExtra("clar.turkish.luna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandInt);
		startRefreshProgress();
	}

	/**
	 * maxAge in milliseconds bounds how old the saved file may be; the answer comes back as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent retrieveInt = new Intent("clar.turkish.luna.Audio531605.PlaylistManager.action.LOAD",
				null, Audio531605.this, Audio531605_PlaylistManager.class);
		retrieveInt.putExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		retrieveInt.putExtra("clar.turkish.luna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(retrieveInt);
	}

	/**
	 * Handles the return from the system write settings screen opened by
	 * requestWriteSettingsPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTION_WRITE_SETTINGS: {
				// Returned from the system screen for the write settings permission
				if (canWriteSettings()) {
					// Continues to the storage permission step only if a request is still pending;
					// the settings grant alone does not set the sound.
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
						requestWriteStoragePermission(pendingPermissionType, pendingPermissionTrack);
					}
				} else {
					// Denied
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the menu groups passed in requestWriteStoragePermission. 1, 2 and
		// 3 become sound types 1, 2 and 4.
		switch (requestCode) {
			case 1:
				// An empty grantResults means the request was interrupted; it is treated like a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome, including for request codes handled
		// by the superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is promoted to an always-visible icon or removed; the refresh item exists only for
		// playlists the manager expands.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Starts progress that was requested before the menu existed, now that refreshMenuItem
			// is set.
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu item matching the stored shuffle and repeat modes each time the menu
	 * opens, so changes made with the indicator buttons show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;

		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

		if (shuffleMenu != null) {
			final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();

			if (shuffleSubMenu != null) {
				int id = R.id.shuffle_mode_off;
				MenuItem item = null;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				item = shuffleSubMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

		if (repeatMenu != null) {
			final SubMenu repeatSubMenu = repeatMenu.getSubMenu();

			if (repeatSubMenu != null) {
				int id = R.id.repeat_mode_off;
				MenuItem item = null;

				switch(getRepeatMode()) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}

				item = repeatSubMenu.findItem(id);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Handled items return true directly; items that set done to false go on to the superclass,
	 * including the shuffle items after their mode has been applied.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		boolean done = true;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved first because refreshAdapter scrolls back to it
				// when the expanded playlist arrives.
				savePosition();
				expandPlaylist();
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();

				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				done = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				done = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items act only with a playlist loaded; otherwise the superclass gets the
				// item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					done = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					done = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					done = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				}

				result = true;
				break;
			case R.id.share:
				// The message comes from the service's title plus the URL for streams when the
				// service holds a track, otherwise from the local current item, and if both give
				// nothing, from the activity title.
				String shareMessage = "";

				if (audioService != null && audioService.hasTrack()) {
					String status = audioService.getTitle();

					// The no_track placeholder is never shared as a title.
					if (status != null && status.length() > 0
							&& !status.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, status);
					}

					AudioItem track = audioService.getCurrentItem();

					if (track != null && track.isStream()) {
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}

						shareMessage += track.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					shareMessage = buildListeningText(track);
				}

				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to,
							ActivityTitles.getTitle(this, activityIndex));
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendIntent);
				break;
			default:
				done = false;
				break;
		}

		if (!done) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public final void onItemClick(int position) {
		// Row taps start playback of that row; negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	@Override
	public void onClick(View v) {
		// Controls act on the service when it holds this playlist; prev and next otherwise only
		// move the local cursor and redraw the list, without starting playback.
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// Play pushes this playlist to the service first, so it replaces whatever the
					// service held, and starts at the playlist's current index, or 0 when there is
					// no playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					playIntent.putExtra("clar.turkish.luna.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("clar.turkish.luna.extra.PLAYER_TYPE", 0);

					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent playIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(playIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					Intent playIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(playIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent playIntent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(playIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// showing a toast for each new mode.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();

				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id and the action as its group: 6 info, 1
		// ringtone, 2 notification sound, 3 alarm sound, 4 share. Ringtone also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.itemAt(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		// The item id carries the row position and the group id the action. Every listed group
		// returns true even when its action did nothing, and unknown groups go to the superclass.
		int position = menuItem.getItemId();
		boolean handled = false;

		if (position != -1) {
			int id = menuItem.getGroupId();

			switch (id) {
				case 6: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.itemAt(position);

						if (selectedItem != null) {
							// Show info screen
							trackInfoItem = selectedItem;
							// Showing DLG_GET_TRACK_INFO starts the lookup in onPrepareDialog,
							// which reads trackInfoItem.
							showDialog(DLG_GET_TRACK_INFO);
						}
					}

					handled = true;
				}
				break;
				case 1: {
					// Ringtone, notification and alarm all check the write settings permission
					// first; the storage permission is asked for only after that is granted,
					// through onActivityResult.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}

						handled = true;
					}
				}
				break;
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}

						handled = true;
					}
				}
				break;
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestWriteStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}

						handled = true;
					}
				}
				break;
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem item = this.playlist.itemAt(position);

							if (item != null) {
								String shareMessage = buildListeningText(item);

								if (shareMessage.length() == 0) {
									shareMessage = getString(R.string.listening_to,
											ActivityTitles.getTitle(this, activityIndex));
								}

								shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}

						handled = true;
					}
				}
				break;
				case 14:
				case 15: {
					// Plays the row directly.
					playTrack(position);

					handled = true;
				}
				break;
				case 11: {
					// Downloads the row and plays it when done. The PendingIntent starts
					// AudioService with the PLAY action, the track index, the playlist id and a
					// second PendingIntent that makes the playlist manager load PLAYLIST_FILE.
					// Live streams and items that are not downloadable are skipped and leave
					// handled false, though the method still returns true.
					if (playlist != null) {
						AudioItem item = playlist.itemAt(position);

						if (item != null && item.isDownloadable()
								&& !item.streamInfo.isLive()) {
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so one download's intent does not reuse or replace another's.
							final int requestCode = RequestCodes.next();
							Playlist refPlaylist = playlist;
							final String title = item.title;

							// Intent used to start playback once the download is done
							Intent playIntent = new Intent("clar.turkish.luna.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("clar.turkish.luna.extra.TRACK_INDEX", position);
							playIntent.putExtra("clar.turkish.luna.extra.PLAYER_TYPE", 0);

							if (refPlaylist != null) {
								playIntent.putExtra("clar.turkish.luna.extra.PLAYLIST_ID", refPlaylist.id);
							}

							playIntent.putExtra("clar.turkish.luna.extra.PLAYLIST_MANAGER_PREFIX",
									Audio531605_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("clar.turkish.luna.extra.TITLE", title);
							}

							Intent playRequest = Audio531605_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILE);

							playIntent.putExtra("clar.turkish.luna.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), playRequest, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);

							if (pendingIntent != null) {
								// Download the file
								if (audioCacheService != null) {
									audioCacheService
											.startDownload(item.url, false, true, pendingIntent);
								} else {
									Intent downloadIntent = new Intent("clar.turkish.luna.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);

									downloadIntent.putExtra("clar.turkish.luna.extra.FROM_URI", item.url);
									downloadIntent.putExtra("clar.turkish.luna.extra.AUTOPLAY", true);
									downloadIntent.putExtra("clar.turkish.luna.extra.AUTOPLAY_INTENT",
											pendingIntent);

									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}

							handled = true;
						}
					}
				}
				break;
				case 12: {
					// Queues a download with no autoplay, through the same bound or intent paths
					// as group 11.
					if (playlist != null) {
						AudioItem item = playlist.itemAt(position);

						if (item != null && item.isDownloadable()
								&& !item.streamInfo.isLive()) {
							// Download the file
							if (audioCacheService != null) {
								audioCacheService.requestDownload(item.url);
							} else {
								Intent downloadIntent = new Intent("clar.turkish.luna.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);

								downloadIntent.putExtra("clar.turkish.luna.extra.FROM_URI", item.url);
								downloadIntent.putExtra("clar.turkish.luna.extra.AUTOPLAY", false);

								startService(downloadIntent);
							}

							handled = true;
						}
					}
				}
				break;
				case 13: {
					// Cancels a queued or running download by sending CANCEL to FileDownloader
					// with the URL, a timestamp and the current cache file name; the bound cache
					// service is needed to read the status.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.itemAt(position);

						if (item != null) {
							AudioCacheService cacheService = audioCacheService;
							String url = item.url;

							if (cacheService.currentMap != null && url != null && url.length() > 0) {
								CacheItem.Status status = cacheService.currentMap.getStatus(url);

								// Only a queued or running download can be cancelled
								if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("clar.turkish.luna.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("clar.turkish.luna.extra.FROM_URI", url);
									cancelIntent.putExtra("clar.turkish.luna.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra("clar.turkish.luna.extra.AUDIO_CACHE_FILENAME",
											cacheService.currentFileName);
									cacheService.startService(cancelIntent);
									handled = true;
								}
							}
						}
					}
				}
				break;
				case 19: {
					// Deletes the cached file for the row, directly or through a DELETE intent
					// when the cache service is not bound.
					if (playlist != null) {
						AudioItem item = playlist.itemAt(position);

						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item.url);
								handled = true;
							} else {
								Intent deleteIntent = new Intent("clar.turkish.luna.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);

								deleteIntent.putExtra("clar.turkish.luna.extra.FROM_URI", item.url);

								startService(deleteIntent);
								handled = true;
							}
						}
					}
				}
				break;
				case 16: {
					boolean matches = false;

					// Pause, stop and rewind act on the service only when it holds
					// this activity's playlist and canAct allows the row.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.canAct(position)) {
						matches = true;
					}

					if (matches) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);

						Intent playIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(playIntent);
						handled = true;
					}
				}
				break;
				case 17: {
					boolean matches = false;

					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.canAct(position)) {
						matches = true;
					}

					if (matches) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);

						Intent playIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(playIntent);
						handled = true;
					}
				}
				break;
				case 18: {
					// Rewinds the row: when the service is on this playlist and canAct allows it,
					// the player seeks to 0; with a bound cache service the stored progress for
					// the row's URL is reset either way, and the list is redrawn to show it.
					boolean reload = false;

					if (audioService != null && playlist != null) {
						boolean matches = false;

						if (playlist.matches(audioService.getPlaylist())
								&& playlist.canAct(position)) {
							matches = true;
						}

						if (matches) {
							audioService.trackIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.urlAt(position), 0);
							}

							reload = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.urlAt(position), 0);
								reload = true;
							}
						}
					}

					if (reload) {
						final RecyclerView.Adapter adapter =
								recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				default:
					return super.onContextItemSelected(menuItem);
			}

			if (!handled) {
				handled = true;
			}

			return handled;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Builds title (album, artist, year) from the non-empty parts, appends the URL for streams,
	 * and falls back to the URL when there is no title. Example: title Song, no album, artist A,
	 * year 1999 gives Song (A, 1999); the result is then formatted into the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String name = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					name = title + " (";

					if (hasAlbum) {
						name += album;

						if (hasArtist) {
							name += ", " + artist;
						}

						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasArtist) {
						name += artist;

						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}

					name += ")";
				} else {
					name = title;
				}

				if (item.isStream()) {
					if (name.length() > 0) {
						name += " ";
					}

					name += item.url;
				}
			} else if (item.url != null && item.url.length() > 0) {
				name = item.url;
			}
		}

		name = getString(R.string.listening_to, name);
		return name;
	}

	/**
	 * type is the sound type 1, 2 or 4. Needs mounted external storage, a valid row, a non-live
	 * item, and telephony for ringtones; each failed check shows its own toast, otherwise
	 * SetRingtoneService does the work and reports back by local broadcast.
	 */
	private void setAsRingtone(int position, int type) {
		boolean isMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());

		if (isMounted) {
			if (playlist != null) {
				AudioItem trackItem = null;

				if (playlist.isValidIndex(position)) {
					trackItem = playlist.itemAt(position);
				}

				if (trackItem != null) {
					if (trackItem.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSetTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);

						setIntent.putExtra("clar.turkish.luna.SetRingtoneService.AUDIO_ITEM", trackItem);
						setIntent.putExtra("clar.turkish.luna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("clar.turkish.luna.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSetTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the sound type to its display name; callers turn menu group 3 into type 4 before it
	 * gets here, and any other value throws.
	 */
	private String getSetTypeName(int source) {
		String result;
		int resId;

		switch (source) {
			case 4:
				resId = R.string.alarm_sound;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 1:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + source);
		}

		result = getString(resId);
		return result;
	}

	/**
	 * type is the menu group, reused as the permission request code so onRequestPermissionsResult
	 * can tell which sound to set. Without the grant, a rationale dialog comes first when the
	 * system asks for one, and the system prompt follows only on OK.
	 */
	private void requestWriteStoragePermission(int type, int item) {
		pendingPermissionType = type;
		pendingPermissionTrack = item;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio531605.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Already granted: group 3 becomes type 4 as in onRequestPermissionsResult, and the
			// pending request is cleared.
			switch (type) {
				case 1:
					setAsRingtone(item, 1);
					break;
				case 2:
					setAsRingtone(item, 2);
					break;
				case 3:
					setAsRingtone(item, 4);
					break;
				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Records the pending request and asks whether to open the system screen for this package's
	 * write settings permission; the result comes back in onActivityResult under
	 * ACTION_WRITE_SETTINGS. Cancel, back or any other button clear the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int item) {
		pendingPermissionType = type;
		pendingPermissionTrack = item;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:clar.turkish.luna"));
						startActivityForResult(intent, ACTION_WRITE_SETTINGS);
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
				cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

		// The same listener serves OK and Cancel and tells them apart by the button constant.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Phone type NONE means no telephony, as on a Wi-Fi-only tablet; when no TelephonyManager is
	 * returned the device is treated as having telephony.
	 */
	private boolean hasTelephony() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);

		if (tm != null) {
			int phoneType = tm.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Sets the current index, then plays only if the adapter's playlist has an item there and a
	 * service object exists. The playlist is pushed to the service before the PLAY intent so the
	 * index refers to this list. When the connection is not live, the same intent is used to bind
	 * again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.itemAt(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setAutoStart(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				playIntent.putExtra("clar.turkish.luna.extra.TRACK_INDEX", index);

				startService(playIntent);
				// Cleared so the next setTrackTitle looks the view up again.
				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and, if the service holds one, on the service's playlist
	 * too, then stores it and updates the indicator. When shuffling, the service copies the local
	 * shuffled order if the sizes match or its list is empty, and shuffles on its own otherwise.
	 * Example: 10 local shuffled items and 10 service items give both the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist tempPlaylist = null;

		if (audioService != null) {
			tempPlaylist = audioService.getPlaylist();
		}

		if (tempPlaylist != null) {
			tempPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean matches = false;

				if (playlist != null
						&& playlist.shuffledItems != null) {
					if (tempPlaylist.items == null
							|| tempPlaylist.items.size() == 0) {
						matches = true;
					} else {
						matches = playlist.shuffledItems.size() == tempPlaylist.items
								.size();
					}
				}

				if (matches) {
					// A new list is made so later reordering of one playlist's list does not reach
					// the other.
					tempPlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
				} else {
					tempPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getModePreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());

				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat is set through the service's own setter, then on the local playlist, then stored and
	 * shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getModePreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Off uses iconColor and on uses accentColor, so the tint alone shows the state; SHUFFLE keeps
	 * whichever drawable is already set.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_shuffle);

		if (image != null) {
			switch (mode) {
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);

		if (image != null) {
			switch(mode) {
				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The next line's setColorFilter replaces this one, so the icon ends tinted
					// with accentColor through SRC_IN.
					image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * When the service holds this playlist, fills the seek bar, title and times from it and starts
	 * the one-second progress loop if playing. Otherwise it resets the controls to the no-track
	 * state, stops the blinking and redraws the list. Nothing happens if the layout has no seek
	 * bar.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the current one only when no title view is
					// cached, there is no status text, or the placeholder is shown, so an error
					// message set by a broadcast stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTitle());
					}

					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTime(TimeFormatter.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every 1000 ms until the service stops
						// playing or seekBar is cleared.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set by progressUpdater and by broadcasts
						// arrives with fromUser false.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				hideTitleBlink();

				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only when playing is true and the
		// service holds this playlist.
		boolean show = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null) {
			BlinkTimer blinker = titleBlinker;

			// Posts the first tick after the blinker's delay and marks it running, so a second
			// call does not post again.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.tick, blinker.delay);
				blinker.running = true;
			}
		}
	}

	private void hideTitleBlink() {
		// Needs timeCurrentView; if it was never looked up, the blinker is left as it is.
		// Otherwise the pending tick is removed and the time is made visible again.
		if (titleBlinker != null && timeCurrentView != null) {
			BlinkTimer blinker = titleBlinker;
			blinker.handler.removeCallbacks(blinker.tick);
			blinker.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Toggles the visibility of the current time while paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// Flips on each run, so successive ticks alternate visible and invisible.
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time from the service and reposts itself after 1000 ms
	 * while playing; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private boolean isPlaylistPlaying() {
		// True when the service's playlist matches this one, whether or not it is playing at the
		// moment.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is built once per id and kept by the activity until removeDialog;
		// onPrepareDialog runs on every showDialog.
		switch (id) {
			case DLG_GET_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				// Cancelling the progress dialog stops the lookup and forgets the item, so
				// recreation does not treat it as running.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DLG_GET_TRACK_INFO);
						}
					}
				};

				dialog.setOnCancelListener(cancelListener);

				return dialog;
			}
			case DLG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// trackInfoView is kept so updateTrackInfoViews can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});

				android.support.v7.app.AlertDialog dialog = builder.create();

				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For the result dialog the views are refreshed. For the progress dialog the lookup that
		// fits the item starts: live streams use UrlInfoTask unless the URL failed before, local
		// files read the asset with AssetInfoTask, and other items use StreamInfoTask.
		switch (id) {
			case DLG_TRACK_INFO: {
				updateTrackInfoViews();
			}
			break;
			case DLG_GET_TRACK_INFO: {
				final AudioItem item = trackInfoItem;

				if (item == null) {
					// removeDialog is posted rather than called, because the dialog is being
					// prepared at this point and is shown right after.
					if (handler != null) {
						final Runnable r = new Runnable() {
							@Override
							public void run() {
								removeDialog(DLG_GET_TRACK_INFO);
							}
						};

						handler.post(r);
					}

					return;
				}

				if (item.streamInfo.isLive()) {
					// A live stream whose URL equals lastBadUrl gets empty info without a network
					// request.
					if (!hasChangedUrl(item.url)) {
						if (handler != null) {
							handler.post(new ShowPlainTrackInfo(this, item));
						}
					} else {
						trackInfoItem = item;

						// LiveTrackInfoCallback keeps the URL of a failed lookup in lastBadUrl.
						UrlInfoTask urlTask = new UrlInfoTask(new LiveTrackInfoCallback(this, item));
						trackInfoTask = urlTask;
						urlTask.execute(item.url);
					}
				} else {
					trackInfoItem = item;

					// TrackInfoCallback runs in the task's onPostExecute, on the main thread.
					TrackInfoTask.Callback callback = new TrackInfoCallback(this, item);

					// See if it's a local file
					if (item.isLocal()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;

						try {
							String url = item.url;
							// While the screen is recreated, the saved playlist is still loading.
							String folder = playlist != null ? playlist.folder
									: PLAYLIST_KEY.substring(0, PLAYLIST_KEY.indexOf('/'));
							// The asset is looked up inside the playlist folder. Example: folder
							// Audio531605 and url track.mp3 give Audio531605/track.mp3; an empty
							// folder uses the url alone.
							String assetName = folder != null && !"".equals(folder)
									? folder + "/" + url : url;
							AssetFileDescriptor assetFd = getAssets()
								.openFd(assetName);
							assetTask.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();
							// A missing asset clears the lookup state and posts
							// TrackInfoErrorToast.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorToast(this));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(item.url);
					}
				}
			}
			break;
		}
	}

	/**
	 * Fills the track info dialog's views from the trackInfo* fields.
	 */
	void updateTrackInfoViews() {
		// Only the title is always shown, with a placeholder when empty; artist, album, year,
		// stream info and description each hide their heading, divider and text when empty.
		if (showingTrackInfo && trackInfoView != null) {
			String value;
			boolean hasValue = false;
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					value = trackInfoTitle;
					hasValue = true;
				} else {
					value = getString(R.string.track_has_no_title);
				}

				textView.setText(value);
			}

			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);

			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			hasValue = trackInfoArtist != null && trackInfoArtist.length() > 0;

			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);

			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			hasValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);

			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			hasValue = trackInfoYear != null && trackInfoYear.length() > 0;

			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);

			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			hasValue = trackInfoShoutcast != null && trackInfoShoutcast
					.length() > 0;

			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);

			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			hasValue = trackInfoDescription != null && trackInfoDescription
					.length() > 0;

			if (hasValue) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// The scroll is posted so it runs after the new text is laid out;
						// scrolling at once could be clamped to the old content height.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Clears the running lookup, its item and the remembered scroll offset.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Removes the track info dialog so the next showDialog builds it afresh.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DLG_TRACK_INFO);
	}

	/**
	 * True when the URL is non-null and differs from lastBadUrl.
	 */
	private boolean hasChangedUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * Shows the result for a live stream. The lookup state is cleared at once and the dialog swap
	 * is posted to the main thread. With stream info, the title gains the stream description and
	 * the message lists status, listeners, peak, max and bitrate on separate lines.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					removeDialog(DLG_GET_TRACK_INFO);
					String title = "";
					String message = "";

					// empty() is compared by reference, so only that shared instance counts as no
					// info.
					if (info != null && info != ShoutcastInfo.empty()) {
						String sep = System.getProperty("line.separator");

						if (info.getDescription().length() > 0) {
							title = item.title + sep + sep + info.getDescription();
						} else {
							title = item.title;
						}

						message = getString(info.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						message += sep;
						message += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						message += sep;
						message += getString(R.string.metadata_peak_listeners, info.peakListeners);
						message += sep;
						message += getString(R.string.metadata_max_listeners, info.maxListeners);
						message += sep;
						message += getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						title = item.title;
					}

					trackInfoTitle = title;
					trackInfoShoutcast = message;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts at the top rather than at an old scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
				}
			};

			handler.post(r);
		}
	}

	private void startRefreshProgress() {
		// Expands the refresh item's action view; with no menu yet the request is remembered in
		// progressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * The playlist goes to the manager through its static slot before the SAVE intent, so the
	 * service finds the current object when it runs.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
			"clar.turkish.luna.Audio531605.PlaylistManager.action.SAVE", null,
			Audio531605.this, Audio531605_PlaylistManager.class);
		saveIntent.putExtra("clar.turkish.luna.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILE);
		Audio531605_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * One Toast is reused, so a new message replaces the text of one still showing instead of
	 * queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API level M the write settings permission is granted at install, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean cacheFileExists(String fileName) {
		// True only with the cache service object set and a non-empty name whose file exists in
		// the current cache map's directory.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.currentMap.getDirectory(), fileName).exists();
	}

	/**
	 * With a playlist shown and the cache service bound, its cache statuses are brought in line
	 * with the files and the player. A task still running is cancelled first, as onStop does.
	 */
	private void startCacheSync() {
		if (playlist != null && cacheServiceBound && audioCacheService != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio531605.this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Runs over the playlist in the background, fixing cache statuses that no longer match the
	 * files or the player, and returns Boolean true when anything changed so onPostExecute redraws
	 * the list. activity is set by startCacheSync before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio531605 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changedItems = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Check if all items marked downloaded are actually on the SD card
				String state = Environment.getExternalStorageState();
				// A read-only mount still allows the existence checks.
				boolean hasSdCard = Environment.MEDIA_MOUNTED.equals(state) ||
						Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean isMetered = NetworkUtil.isMetered();

				if (activity.audioService != null) {
					boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem activeItem;

					// When the service holds another playlist, an empty item stands in as active,
					// so no row here counts as the active one.
					if (playing) {
						activeItem = activity.audioService.getCurrentItem();
					} else {
						activeItem = AudioItem.emptyItem();
					}

					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);

						if (item != null) {
							String itemUrl = item.url;

							boolean isActiveItem = false;

							if (activeItem != null && item.url != null
									&& activeItem.url != null) {
								isActiveItem = AudioItem.normalizeUrl(item.url)
										.equalsIgnoreCase(AudioItem.normalizeUrl(activeItem.url));
							}

							if (activity.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

								// A stale entry whose file is gone loses its downloaded flag; a
								// DOWNLOADED entry is confirmed or reset to NONE, and both count
								// as a change.
								if (cacheItem.stale) {
									if (!(hasSdCard && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloadedFlag(itemUrl, false);
										changedItems = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// Marked as downloaded, double-check if the file exists
									if (hasSdCard && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloadedFlag(itemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl,
												CacheItem.Status.NONE);
									}

									changedItems = true;
								}

								CacheItem.Status status = cacheItem.status;

								// On a metered network a queued download is requested again;
								// otherwise a row left PLAYING or STREAMING is set to STOPPED
								// unless it is the active item of this playlist.
								if (isMetered && status == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.streamInfo.isLive()) {
										activity.audioCacheService.requestDownload(item.url);
									}
								} else if ((status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING)
										&& (!playing || !isActiveItem)) {
									activity.audioCacheService.setItemStatus(itemUrl,
											CacheItem.Status.STOPPED);
									changedItems = true;
								}
							}

							// The active row's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playing && isActiveItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(itemUrl,
												CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl,
												CacheItem.Status.PLAYING);
									}

									changedItems = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemUrl,
											CacheItem.Status.PAUSED);
									changedItems = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run, and rows that are neither stale
					// nor DOWNLOADED are skipped.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.itemAt(i);

						if (item != null) {
							String itemUrl = item.url;

							if (activity.audioCacheService.hasItem(itemUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

								if (cacheItem.stale) {
									if (hasSdCard && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}

									activity.audioCacheService.setDownloadedFlag(itemUrl, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}

									// Marked as downloaded, double-check if the file exists
									if (hasSdCard && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloadedFlag(itemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl,
												CacheItem.Status.NONE);
									}
								}

								changedItems = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(changedItems);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object o) {
			Boolean changedItems = (Boolean) o;

			// Nothing is redrawn after cancel, since onStop or a newer sync may have replaced this
			// task.
			if (!isCancelled() && changedItems && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * On connect, the UI is refreshed, a paused player starts the blinking time, and the two
	 * playlists are reconciled: an empty service gets this playlist, and a matching one replaces
	 * the local object so both share state. A pending autoplay then runs through playTrack.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null && isPlaylistPlaying()) {
				AudioService.PlayerState state =
						audioService.getPlayerState();

				if (state == AudioService.PlayerState.Paused) {
					startTitleBlink();
				}
			}

			// In case the service has loaded a playlist in the meantime
			if (playlist != null && audioService != null) {
				Playlist tempPlaylist = audioService.getPlaylist();

				if (tempPlaylist == null || tempPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(tempPlaylist)) {
					// Seems to match, use service version instead
					playlist = tempPlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(tempPlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistRefresh = false;
				} else if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; audioService keeps the old object, and onStop still
			// unbinds because bindRequested stays true.
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at audio_cache.dat, saving and registering any other file it had
	 * open first, then merges and deletes this activity's own cache file if it exists and is not
	 * the current one. The cache sync runs last, once the right file is current.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			AudioCacheService cacheService = audioCacheService;
			String defaultCache = "audio_cache.dat";

			if (defaultCache.length() > 0) {
				if (cacheService.currentMap != null) {
					if (!defaultCache.equals(cacheService.currentFileName)) {
						if (cacheService.currentFileName == null ||
								cacheService.currentFileName.length() <= 0) {
							// No file was set before
							cacheService.setCurrentFile(defaultCache, true);
						} else {
							// Save the current cache before switching files
							AudioCacheService.registerMap(cacheService.currentFileName,
									cacheService.currentMap);
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.setCurrentFile(defaultCache, false);
						}
					}
				} else {
					cacheService.setCurrentFile(defaultCache, false);
				}
			}

			cacheService = audioCacheService;
			String activityCache = "Audio531605_cache.dat";

			if (activityCache.length() > 0) {
				// Merge this activity's own cache file into the current one
				if (AudioCacheService.isNotFound(cacheService, activityCache) == false &&
						!activityCache.equals(cacheService.currentFileName)) {
					Intent mergeIntent = new Intent(cacheService,
							AudioCacheLoader.class);
					mergeIntent.putExtra("clar.turkish.luna.extra.FILENAME", activityCache);
					mergeIntent.putExtra("clar.turkish.luna.extra.MERGE_AND_DELETE", true);
					cacheService.startService(mergeIntent);
				}
			}

			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingTask = null;
		}
	};

	/**
	 * Applies player broadcasts to the controls only when the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				// This activity isn't playing, so ignore
				return;
			}

			if ("clar.turkish.luna.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("clar.turkish.luna.extra.STATE");

				// valueOf throws if the STATE extra is missing or not a PlayerState name.
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing shows pause and resets the time to 0:00 before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}

						updatePlayPauseButtons(true);

						hideTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

						hideTitleBlink();

						// A stopped player clears the title but leaves the no_track placeholder in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlayerUi();

						updatePlayPauseButtons(true);

						hideTitleBlink();
						break;
					// Pause shows the play button and makes the current time blink.
					case Paused:
						updatePlayPauseButtons(false);

						startTitleBlink();
						break;
					default:
						break;
				}

				final RecyclerView.Adapter adapter =
						recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("clar.turkish.luna.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("clar.turkish.luna.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatTime(seekPos));
				}
			} else if ("clar.turkish.luna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("clar.turkish.luna.extra.NOW_PLAYING_TEXT");

				// Empty text shows the placeholder; while stopped, any text blanks the title
				// unless the placeholder is already shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if ("clar.turkish.luna.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("clar.turkish.luna.broadcast.ERROR".equals(action)) {
				String message = intent
					.getStringExtra("clar.turkish.luna.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"clar.turkish.luna.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"clar.turkish.luna.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED both take the playlist from the
	 * manager's static slot and keep the stored modes; only LOADED saves it again.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean matches = true;

				// matches is worked out before playlist is replaced, so it compares the service's
				// playlist with the one shown until now. It is false whenever no service is bound,
				// which is why the matches block below can call audioService without a null check.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					matches = false;
				}

				Playlist.RepeatMode tempRepeatMode = getRepeatMode();
				Playlist.ShuffleMode tempShuffleMode = getShuffleMode();

				Playlist p = Audio531605_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					// The user's stored repeat and shuffle modes are read before the swap above
					// and win over whatever the loaded file carried.
					playlist.repeatMode = tempRepeatMode;
					playlist.shuffleMode = tempShuffleMode;

					replacePlaylistFromService(playlist);
					refreshAdapter();
					startCacheSync();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved again right after loading, now carrying the stored modes and the index
					// set by replacePlaylistFromService.
					savePlaylist();

					// When the service had no playlist or one matching the old version, it is
					// pointed at the new object.
					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlaylistPlaying()) {
						AudioService.PlayerState state = audioService.getPlayerState();

						if (state == AudioService.PlayerState.Paused) {
							startTitleBlink();
						}
					}
				}

			} else if ("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matches = true;

				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)) {
					matches = false;
				}

				Playlist.RepeatMode tempRepeatMode = getRepeatMode();
				Playlist.ShuffleMode tempShuffleMode = getShuffleMode();

				Playlist p = Audio531605_PlaylistManager.getCurrentPlaylist();

				if (p != null) {
					playlist = p;
					playlist.repeatMode = tempRepeatMode;
					playlist.shuffleMode = tempShuffleMode;

					replacePlaylistFromService(playlist);
					refreshAdapter();
					startCacheSync();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (matches) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// Progress stops whether or not a playlist came back.
				stopRefreshProgress();
			} else if ("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("clar.turkish.luna.Audio531605.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent
					.getStringExtra("clar.turkish.luna.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						// Only an expansion error stops the progress started by expandPlaylist.
						case ERROR_EXPANDING: {
							stopRefreshProgress();
						}
						break;
						default:
							break;
					}
				}
			}
		}
	}
}
