/*
 * Robolectric tests for sharing a track and for setting one as ringtone, notification or alarm
 * sound, through the options menu and the row context menus, which show as dialogs. setUp starts a
 * local HTTP server whose one song can be switched to 404 with missing. It writes a saved
 * three-track playlist, registers a "media" provider that records what it is asked to insert,
 * mounts external storage and records each SetRingtoneService broadcast. Only then does it bind
 * services and open the screen, so every test starts on a loaded list. assertSet checks the copied
 * file, the inserted row and the system default sound together.
 */
package clar.turkish.luna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Issue 6: Share (job 4) and setting a track as ringtone, notification or alarm sound (job 6). */
@RunWith(RobolectricTestRunner.class)
public class ShareRingtoneJobsTest {
    /**
     * Storage permission that the ringtone flow requests, and that tests grant directly when they
     * skip the dialogs.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Short names of the ringtone service broadcasts, in order.
     */
    private final List<String> results = new ArrayList<>();
    private HttpServer server;
    /**
     * When true, the server answers 404 with an empty body, making a remote copy fail.
     */
    private boolean missing;
    private String song;
    /**
     * Values from the most recent insert into the media provider; a test sets it to null to show
     * that no insert happened.
     */
    private ContentValues inserted;
    /**
     * Uri returned by that insert; assertSet expects it to become the default sound.
     */
    private Uri insertedUri;
    private AppHost host;
    private Audio531605 activity;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The body "song" is what notificationAndAlarmCopyTrackOrReportError expects to
                // find in the copied file.
                byte[] body = missing ? new byte[0] : "song".getBytes();
                exchange.sendResponseHeaders(missing ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        song = base + "song.mp3";
        host = new AppHost();
        // A saved playlist: an asset with album, artist and year, a remote file, a live stream.
        String json = "{'folder':'Audio531605','repeatMode':'OFF','shuffleMode':'SEQUENTIAL','trackIndex':1,"
                + "'trackPosition':0,'shuffled':[0,1,2],'timestamp':" + System.currentTimeMillis() + ",'items':["
                + "{'url':'chime.wav','title':'Chime','album':'Bells','artist':'Ann','year':'1999','type':'local'},"
                + "{'url':'" + song + "','title':'Song','artist':'Bob','year':'2001','type':'remote'},"
                + "{'url':'" + base + "live','title':'Radio','type':'live'}]}";
        // The playlist is written straight into the app's files with a current timestamp and
        // trackIndex 1, so Song is the current track before anything plays.
        Files.write(new File(host.app.getFilesDir(), "Audio531605_playlist.json").toPath(),
                json.replace('\'', '"').getBytes("UTF-8"));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every source reports 60 s, with no failure case here.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // Robolectric's FakeMediaProvider refuses _data on insert (scoped storage); this app targets
        // SDK 28, whose MediaStore takes it, so a provider of that kind stands in for "media".
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                return null;
            }
            public String getType(Uri uri) {
                // Reports the MIME type of the last inserted row.
                return inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            }
            public Uri insert(Uri uri, ContentValues values) {
                inserted = values;
                // Every insert gets id 7 appended to the requested uri.
                return insertedUri = ContentUris.withAppendedId(uri, 7);
            }
            public int delete(Uri uri, String s, String[] a) {
                return 0;
            }
            public int update(Uri uri, ContentValues v, String s, String[] a) {
                return 0;
            }
        });
        // Storage starts mounted; refusesLiveStreamRingtoneWithoutPhoneAndNoStorage removes it to
        // test the refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("clar.turkish.luna.SetRingtoneService.RINGTONE_SET");
        filter.addAction("clar.turkish.luna.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 37 is the length of "clar.turkish.luna.SetRingtoneService.", so only
                // "RINGTONE_SET" or "ERROR" is kept.
                results.add(intent.getAction().substring(37));
            }
        }, filter);
        host.bindServices();
        activity = Robolectric.buildActivity(Audio531605.class).setup().get();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void shareSendsListeningText() {
        // Tapping row 1 plays Song; while it plays, the menu share text has the title and URL but
        // no artist or year.
        row(1).performClick();
        host.run();
        assertEquals("Listening to Song " + song, menuShare());
        // A row share of the asset lists album, artist and year in brackets and has no URL.
        pick(contextMenu(0), "Share");
        assertEquals("Listening to Chime (Bells, Ann, 1999)", shared());
    }

    @Test
    public void shareUsesCurrentTrackWhenNothingPlays() {
        // With nothing playing, share uses the current track from the file, Song, with its artist
        // and year; album is left out because Song has none.
        assertEquals("Listening to Song (Bob, 2001) " + song, menuShare());
        pick(contextMenu(2), "Share");
        assertEquals("Listening to Radio " + song.replace("song.mp3", "live"), shared());
    }

    @Test
    public void ringtoneGoesThroughPermissionDialogs() {
        // Writing settings is refused, so the flow first shows a dialog leading to the system
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        pick(contextMenu(0), "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the button click, which starts the settings
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Settings are allowed before the result comes back, so the flow moves on to request
        // storage permission.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED; host.run() then lets the ringtone service copy
        // the file and broadcast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        host.run();
        assertEquals(Arrays.asList("RINGTONE_SET"), results);
        assertSet(Environment.DIRECTORY_RINGTONES, "chime.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE,
                RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void notificationAndAlarmCopyTrackOrReportError() throws IOException {
        // With storage already granted, no permission dialogs come up.
        shadowOf(host.app).grantPermissions(STORAGE);
        pick(contextMenu(1), "Set as notification sound");
        host.run();
        // Row 1 is remote, so its file is downloaded from the server and copied into the public
        // notifications folder.
        File copy = assertSet(Environment.DIRECTORY_NOTIFICATIONS, "song.mp3",
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("song", new String(Files.readAllBytes(copy.toPath())));
        pick(contextMenu(0), "Set as alarm sound");
        host.run();
        assertSet(Environment.DIRECTORY_ALARMS, "chime.wav", MediaStore.Audio.AudioColumns.IS_ALARM,
                RingtoneManager.TYPE_ALARM);
        // The server now answers 404, so the copy fails: nothing is inserted and ERROR is
        // broadcast.
        missing = true;
        inserted = null;
        pick(contextMenu(1), "Set as alarm sound");
        host.run();
        assertNull(inserted);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "ERROR"), results);
    }

    @Test
    public void refusesLiveStreamRingtoneWithoutPhoneAndNoStorage() {
        shadowOf(host.app).grantPermissions(STORAGE);
        pick(contextMenu(2), "Set as alarm sound");
        // Row 2 is a live stream, which can't be set as a sound, so only a toast shows.
        assertToast(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)));
        // The menu is opened before the phone type is changed, so it still offers "Set as
        // ringtone" for the pick below.
        AlertDialog menu = contextMenu(0);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, "Set as ringtone");
        assertToast(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        // A menu opened without a phone no longer has a ringtone entry.
        assertFalse(entries(contextMenu(0)).contains("Set as ringtone"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(contextMenu(0), "Set as notification sound");
        assertToast(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)));
        // No service start is queued after the refused picks.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package, which decides whether the
        // settings dialog shows.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private File assertSet(String dir, String name, String flag, int type) {
        // The copy is expected under the public folder for dir, keeping the source file's name.
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        assertTrue(file.exists());
        assertEquals(file.getAbsolutePath(), inserted.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(inserted.getAsBoolean(flag));
        // The inserted row's uri is now the default sound of the given type.
        assertEquals(insertedUri, RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        return file;
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private String menuShare() {
        shadowOf(activity).clickMenuItem(R.id.share);
        return shared();
    }

    private String shared() {
        // Takes the next started activity, which must be the share intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private android.view.View row(int position) {
        // Child index equals row position only while the list shows its first rows.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    /** Long-presses the row: the context menu shows as a dialog. */
    private AlertDialog contextMenu(int position) {
        row(position).performLongClick();
        // The context menu is the latest dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> entries(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each list entry of the context-menu dialog is a MenuItem, and its title is what the
            // user sees.
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private void pick(AlertDialog menu, String entry) {
        int i = entries(menu).indexOf(entry);
        // The entry's title is the failure message when the menu doesn't offer it.
        assertTrue(entry, i >= 0);
        shadowOf(menu).clickOnItem(i);
    }
}
