/*
 * Tests Audio495506_PlaylistManager through its intents and local broadcasts. listen records each
 * broadcast as its action suffix plus any STATUS extra. Tests then write a saved playlist file,
 * launch or restart the screen, or send LOAD, SAVE, EXPAND and CANCEL intents, and compare the
 * heard sequence with the rows shown. The manager keeps its status in shared preferences under
 * STATUS_PREFS_NAME, which status() overwrites to force a given path on launch.
 */
package com.cydevia.lagudmasiv;

import static com.cydevia.lagudmasiv.Audio495506_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.*;

import java.io.OutputStream;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * TONES is what rows() prints for the three built-in tracks.
     */
    static final String FILE = "Audio495506_playlist.json", P = "com.cydevia.lagudmasiv.Audio495506.PlaylistManager.",
            X = "com.cydevia.lagudmasiv.PlaylistManager.extra.", TONES = "  1. Morning Tone\n  2. Evening Tone\n  3. Night Tone\n";
    final List<String> heard = new ArrayList<>();
    AppHost host;
    Application app;

    @Before
    public void listen() {
        host = new AppHost();
        app = host.app;
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(X + "STATUS");
                // P plus the ten characters of "broadcast." is cut off and "PLAYLIST_" dropped, so
                // PLAYLIST_NOT_LOADED with STATUS STALE is heard as "NOT_LOADED STALE".
                heard.add(i.getAction().substring(P.length() + 10).replace("PLAYLIST_", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void launchShowsFreshSavedPlaylist() throws Exception {
        // A minute old is within the age limit, so the file is loaded as is rather than rebuilt,
        // then saved again.
        write(saved(System.currentTimeMillis() - 60000L, "First", "Second"));
        Audio495506 screen = host.launch().get();
        assertEquals(asList("LOADED", "SAVED"), heard);
        assertEquals("  1. First\n  2. Second\n", rows(screen));
    }

    @Test
    public void launchExpandsStalePlaylistAndSavesIt() throws Exception {
        // Two days old is past the age limit, so the manager reports it stale, rebuilds the list
        // from the track arrays and saves that.
        write(saved(System.currentTimeMillis() - 2 * 86400000L, "Old", "Older"));
        Audio495506 screen = host.launch().get();
        assertEquals(asList("NOT_LOADED STALE", "EXPANDED", "SAVED"), heard);
        assertEquals(TONES, rows(screen));
    }

    @Test
    public void loadReportsEachOutcome() throws Exception {
        // Outcomes in order: no file, text that is not JSON, an unknown item type, and an empty
        // file name, which alone is reported as an ERROR broadcast.
        load(FILE);
        write("not json");
        load(FILE);
        write(saved(1L, "A", "B").replace("ASSET", "VINYL"));
        load(FILE);
        load("");
        write(saved(1L, "Ancient", "Older"));
        // The intent from createLoadIntent accepts this file despite its timestamp of 1, and the
        // status becomes FRESH.
        run(createLoadIntent(app, FILE));
        assertEquals(asList("NOT_LOADED NOT_FOUND", "NOT_LOADED ERROR_LOADING",
                "NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING", "LOADED"), heard);
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        assertEquals("Older", getCurrentPlaylist().getItem(1).title);
    }

    @Test
    public void badExpansionLeavesScreenAsItWas() {
        Audio495506 screen = host.launch().get();
        heard.clear();
        // Both intents pass the titles array as track types; the first is only started, so
        // settling the second runs both, and neither changes the rows.
        app.startService(expand(R.array.activity_000_classes));
        run(expand(R.array.Audio495506_track_titles));
        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_EXPANDING"), heard);
        assertEquals(TONES, rows(screen));
    }

    @Test
    public void expandKeepsSeedAndSaveThenLoadGivesItBack() throws Exception {
        // With no current playlist yet, this save fails with ERROR_SAVING.
        run(ask("SAVE", FILE));
        Playlist seed = new Playlist.Builder(app).build();
        seed.author = "Ann";
        setCurrentPlaylist(seed);
        run(expand(R.array.Audio495506_track_types));
        // Expansion alone writes no file; only the explicit save below does.
        assertFalse(app.getFileStreamPath(FILE).exists());
        Playlist p = getCurrentPlaylist();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.shuffle();
        run(ask("SAVE", FILE));
        setCurrentPlaylist(null);
        load(FILE);
        Playlist q = getCurrentPlaylist();
        assertEquals(asList("ERROR ERROR_SAVING", "EXPANDED", "SAVED", "LOADED"), heard);
        // Saving then loading must keep the seed's id and author along with items, index, modes,
        // timestamp and shuffle order.
        assertEquals(asList(seed.id, "Ann", p.items, 1, p.shuffleMode, p.repeatMode, p.timestamp, p.shuffleOrder),
                asList(q.id, q.author, q.items, q.getCurrentIndex(), q.shuffleMode, q.repeatMode, q.timestamp, q.shuffleOrder));
    }

    @Test
    public void cancelStopsQueuedLoadAndExpansion() {
        setCurrentPlaylist(new Playlist.Builder(app).build());
        // Not the host's manager, destroyed on the cancel: here the queue runs after it.
        Audio495506_PlaylistManager manager = Robolectric.buildService(Audio495506_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand, so the load and expansion handled afterwards
        // are reported as cancelled rather than run.
        manager.onStartCommand(ask("CANCEL", null), 0, 1);
        manager.onHandleIntent(createLoadIntent(app, FILE));
        manager.onHandleIntent(expand(R.array.Audio495506_track_types));
        host.settle();
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
    }

    @Test
    public void refreshExpandsAgainWithSpinnerUntilDone() {
        Audio495506 screen = host.launch().get();
        heard.clear();
        assertTrue(menu(screen).performIdentifierAction(R.id.refresh, 0));
        // The refresh item's spinner stays expanded and the list position is saved until the
        // expansion finishes.
        assertTrue(refresh(screen).isActionViewExpanded());
        assertTrue(screen.getPreferences(0).contains("listIndex"));
        host.settle();
        assertFalse(refresh(screen).isActionViewExpanded());
        assertEquals(asList("EXPANDED", "SAVED"), heard);
        assertEquals(TONES, rows(screen));
    }

    @Test
    public void stopSavesAndRestartReloadsOrExpandsByStatus() {
        ActivityController<Audio495506> c = host.launch();
        app.deleteFile(FILE);
        // Stopping the screen saves the playlist, recreating the deleted file.
        c.pause().stop();
        host.settle();
        assertTrue(app.getFileStreamPath(FILE).exists());
        heard.clear();
        c.restart().resume();
        host.settle();
        c.pause().stop();
        host.settle();
        // With the status forced to EXPANDED, the next restart expands the list again instead of
        // loading it.
        status(PlaylistStatus.EXPANDED);
        c.restart().resume();
        host.settle();
        assertEquals(asList("LOADED", "SAVED", "SAVED", "EXPANDED", "SAVED"), heard);
    }

    @Test
    public void launchWhileExpandingOnlyShowsSpinner() {
        // While the status says EXPANDING the screen only shows the spinner, and stopping it sends
        // nothing and saves nothing.
        status(PlaylistStatus.EXPANDING);
        ActivityController<Audio495506> c = host.launch();
        assertTrue(refresh(c.get()).isActionViewExpanded());
        c.pause().stop();
        host.settle();
        assertEquals(asList(), heard);
    }

    @Test
    @Config(shadows = NotExpandable.class)
    public void unexpandablePlaylistIsBuiltFromArraysWithoutRefresh() {
        ActivityController<Audio495506> c = host.launch();
        assertEquals(TONES, rows(c.get()));
        assertNull(refresh(c.get()));
        c.pause().stop();
        host.settle();
        assertEquals(asList(), heard);
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /** R.bool.playlist_expandable off. */
    @Implements(Resources.class)
    public static class NotExpandable extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Reports false only for the expandable flag; every other boolean comes from the real
            // Resources.
            return id != R.bool.playlist_expandable && Reflector.reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }

    /**
     * Two ASSET items sharing one url, differing only in title; single quotes keep the Java string
     * short and become double quotes at the end.
     */
    static String saved(long timestamp, String first, String second) {
        String item = "{'url':'morning_tone.wav','type':'ASSET','title':'";
        return ("{'id':'com.cydevia.lagudmasiv.Audio495506','name':'Audio495506/playlist_930201_804629_495506','folder':'','timestamp':"
                + timestamp + ",'items':[" + item + first + "'}," + item + second + "'}]}").replace('\'', '"');
    }

    void write(String text) throws Exception {
        // Mode 0 replaces any existing file.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    Intent ask(String action, String name) {
        return new Intent(P + "action." + action, null, app, Audio495506_PlaylistManager.class).putExtra(X + "FILENAME", name);
    }

    void load(String name) {
        // Allows a file up to one day (86400000 ms) old.
        run(ask("LOAD", name).putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
    }

    void run(Intent intent) {
        app.startService(intent);
        host.settle();
    }

    Intent expand(int types) {
        // Only the track types array varies between callers; the files, titles and descriptions
        // arrays are fixed.
        return ask("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio495506_track_files).putExtra(X + "TITLES_RES_ID",
                R.array.Audio495506_track_titles).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio495506_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", types);
    }

    void status(PlaylistStatus status) {
        app.getSharedPreferences(STATUS_PREFS_NAME, 0).edit().putString("STATUS", status.name()).commit();
    }

    static MenuItem refresh(Audio495506 screen) {
        return menu(screen).findItem(R.id.refresh);
    }

    static Menu menu(Audio495506 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    static String rows(Audio495506 screen) {
        String shown = Launcher.describe(screen);
        // Keeps only the row lines between the toolbar line and "Now playing".
        return shown.substring(shown.indexOf('\n') + 1, shown.indexOf("Now playing"));
    }
}
