/*
 * Robolectric tests that drive the main screen's context menu to set a track as ringtone,
 * notification sound or alarm, and check what SetRingtoneService does. Menu groups 1, 2 and 3 pick
 * the ringtone, notification and alarm settings, and the item position picks the track. The
 * service's broadcasts are collected by a local receiver into results, in arrival order. A local
 * HTTP server supplies remote tracks. Each test launches the screen, selects a row, lets
 * host.settle() run the queued work, and then checks the broadcast, the system setting and the
 * stored media row.
 */
package com.cydevia.lagudmasiv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Granted or denied on the shadow application to steer the storage permission prompt.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Served at /clip.mp3 and written into the saved file track, so both copied and downloaded
     * entries must hold exactly these five bytes.
     */
    private static final byte[] CLIP = {1, 2, 3, 4, 5};
    private final AppHost host = new AppHost();
    private final ContentResolver resolver = host.app.getContentResolver();
    /**
     * Filled by the receiver registered in setUp; result(i) reads the i-th broadcast, so the order
     * in which the tests set sounds matters.
     */
    private final List<Intent> results = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Storage is mounted by default; some tests unmount it to force the no-storage paths.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // With the default category in the filter, broadcasts that carry it still match; an intent
        // with a category missing from the filter would not.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { results.add(i); }
        }, filter);
        // Port 0 lets the system choose a free port, which launchWithSavedPlaylist reads back
        // through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/clip.mp3");
            // Only /clip.mp3 answers 200 with 5 bytes; any other path gets 404, where -1 means no
            // body, and the service reports that as "HTTP 404".
            exchange.sendResponseHeaders(found ? 200 : 404, found ? CLIP.length : -1);
            exchange.getResponseBody().write(found ? CLIP : new byte[0]);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() { server.stop(0); }

    @Test
    public void ringtoneAfterWriteSettingsAndStoragePermission() throws Exception {
        Audio495506 a = host.launch().get();
        // With write-settings denied, choosing a ringtone must first ask for it through a dialog.
        allowWriteSettings(false);
        select(a, 1, 0);
        assertEquals(a.getString(R.string.write_settings_permission_request), confirm());
        // Request code 50 is the one the screen uses for the write-settings screen.
        assertEquals(50, shadowOf(a).getNextStartedActivityForResult().requestCode);
        allowWriteSettings(true);
        // Result code 0 (cancelled) is passed, so going on here depends on the app op that is now
        // allowed, not on the result code.
        a.onActivityResult(50, 0, null);
        // The ringtone path asks for storage with request code 1.
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        // A result of 0 is PERMISSION_GRANTED, which lets the pending request go on to the
        // service.
        a.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{0});
        host.settle();
        assertStored(0, Settings.System.RINGTONE, asset("morning_tone.wav"), "Morning Tone|1|0|0|Ringtones");
    }

    @Test
    public void notificationSoundFromSecondTrack() throws Exception {
        set(host.launch().get(), 2, 1);
        // Position 1 of the default list is the evening_tone.wav asset.
        assertStored(0, Settings.System.NOTIFICATION_SOUND, asset("evening_tone.wav"), "Evening Tone|0|1|0|Notifications");
    }

    @Test
    public void alarmFromFileThenFromUrlTrack() throws Exception {
        // The saved tracks are 0 Clip (file), 1 Remote (URL), 2 Live (stream), 3 Missing (asset)
        // and 4 Gone (URL).
        Audio495506 a = launchWithSavedPlaylist();
        set(a, 3, 0);
        assertStored(0, Settings.System.ALARM_ALERT, CLIP, "Clip|0|0|1|Alarms");
        set(a, 3, 1);
        // The second broadcast, index 1, belongs to the downloaded URL track.
        assertStored(1, Settings.System.ALARM_ALERT, CLIP, "Remote|0|0|1|Alarms");
    }

    @Test
    public void screenRefusesWithToast() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        // An activity built directly rather than through host.launch() has no playlist and refuses
        // with a toast.
        assertEquals("No playlist", select(Robolectric.buildActivity(Audio495506.class).setup().get(), 2, 0));
        Audio495506 a = launchWithSavedPlaylist();
        assertEquals("A live stream cannot be set as alarm sound", select(a, 3, 2));
        assertEquals("Could not get the selected track", select(a, 2, 9));
        // With no phone radio the ringtone choice is refused before any permission step.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals("This device cannot use a ringtone", select(a, 1, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("No external storage: unable to set notification sound", select(a, 2, 0));
        host.settle();
        // None of these refusals reaches the service, so no broadcast arrives.
        assertTrue(results.isEmpty());
    }

    @Test
    public void refusedPermissionsDropThePendingRequest() {
        Audio495506 a = host.launch().get();
        select(a, 2, 0);
        // The notification path uses request code 2; -1 is a denial, which drops the pending
        // request.
        a.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{-1});
        shadowOf(host.app).grantPermissions(STORAGE);
        // Later results must not revive a request that was dropped.
        a.onActivityResult(50, 0, null);
        allowWriteSettings(false);
        select(a, 3, 1);
        confirm();
        // A settings result while the app op is still denied drops the alarm request.
        a.onActivityResult(50, 0, null);
        allowWriteSettings(true);
        // Once it is dropped, even an allowed app op sets nothing.
        a.onActivityResult(50, 0, null);
        host.settle();
        assertTrue(results.isEmpty());
    }

    @Test
    public void serviceReportsWhatItCannotSet() throws Exception {
        Audio495506 a = launchWithSavedPlaylist();
        select(a, 2, 0);
        // Storage is unmounted after the request is accepted but before the service runs, so the
        // service itself reports the error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.settle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        set(a, 1, 3);
        set(a, 3, 4);
        assertEquals("No external storage: unable to set notification sound", error(0));
        assertTrue(error(1).startsWith("Unable to set the track as ringtone: "));
        assertTrue(error(2).startsWith("Unable to set the track as alarm sound: HTTP 404"));
    }

    /**
     * The playlist is saved before the launch so that the screen starts with these five tracks;
     * the storage grant also lets set() skip the prompt.
     */
    private Audio495506 launchWithSavedPlaylist() throws Exception {
        File file = new File(host.app.getFilesDir(), "clip.ogg");
        Files.write(file.toPath(), CLIP);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.id = Audio495506.class.getName();
        b.timestamp = System.currentTimeMillis();
        b.items = new ArrayList<>();
        // Each row holds url, title and AudioItem.Type name; "missing.wav" is not an asset and
        // /gone.mp3 gets a 404, so both make the service fail.
        for (String[] t : new String[][]{{file.getPath(), "Clip", "FILE"}, {base + "/clip.mp3", "Remote", "URL"},
                {base + "/live", "Live", "STREAM"}, {"missing.wav", "Missing", "ASSET"}, {base + "/gone.mp3", "Gone", "URL"}}) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.url = t[0];
            item.title = t[1];
            item.type = AudioItem.Type.valueOf(t[2]);
            b.items.add(item.build());
        }
        new Playlist.FileTask(b.build()).save(host.app, "Audio495506_playlist.json");
        shadowOf(host.app).grantPermissions(STORAGE);
        return host.launch().get();
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED denies the write-settings op for this uid and package, MODE_ALLOWED grants
        // it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks a row's context item; returns the last toast. */
    private static String select(Audio495506 a, int group, int position) {
        // The menu item id is the track position and the group id is the sound kind.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        // If the selection shows no toast, this returns whatever toast came before.
        return ShadowToast.getTextOfLatestToast();
    }

    private void set(Audio495506 a, int group, int position) {
        // Granting storage first means the selection goes straight to the service with no prompt.
        shadowOf(host.app).grantPermissions(STORAGE);
        select(a, group, position);
        host.settle();
    }

    private String confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Settling after the click runs whatever the positive button started before the message is
        // read.
        host.settle();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent result(int i, String action) {
        assertEquals(action, results.get(i).getAction());
        return results.get(i);
    }

    private String error(int i) {
        return result(i, SetRingtoneService.ERROR).getStringExtra(SetRingtoneService.ERROR_MESSAGE);
    }

    /** Result i set the sound: the setting names its entry, holding bytes, title|flags|folder. */
    private void assertStored(int i, String setting, byte[] bytes, String row) throws Exception {
        // The service's success broadcast carries the URI of the stored media entry.
        Uri uri = result(i, SetRingtoneService.RINGTONE_SET).getParcelableExtra(SetRingtoneService.RINGTONE_URI);
        assertEquals(uri.toString(), Settings.System.getString(resolver, setting));
        try (InputStream in = resolver.openInputStream(uri); Cursor c = resolver.query(uri, new String[]{"title", "is_ringtone", "is_notification", "is_alarm", "_data"}, null, null, null)) {
            assertArrayEquals(bytes, ByteStreams.toByteArray(in));
            assertTrue(c.moveToFirst());
            // _data is column 4; its parent folder is the sound-kind folder.
            File dir = new File(c.getString(4)).getParentFile();
            // The sound-kind folder must sit directly under external storage, for example Alarms.
            assertEquals(Environment.getExternalStorageDirectory(), dir.getParentFile());
            // The row is built as title|is_ringtone|is_notification|is_alarm|folder, for example
            // "Clip|0|0|1|Alarms".
            assertEquals(row, c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getInt(3) + "|" + dir.getName());
        }
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(name)) {
            return ByteStreams.toByteArray(in);
        }
    }
}
