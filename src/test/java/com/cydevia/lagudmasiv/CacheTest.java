/*
 * Drives the audio cache from the track screen's context menu against an HTTP server on localhost,
 * then checks the cache service's map, files and broadcasts. setUp saves a five-item playlist
 * before anything launches. It also records every server request and every local broadcast, and
 * keeps the download notification's progress text. slow.mp3 blocks in the server until release is
 * counted down, so a test can catch a download mid-flight. Each test starts a new AppHost and
 * reads the AudioCacheService instance the app is bound to.
 */
package com.cydevia.lagudmasiv;

import static com.cydevia.lagudmasiv.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.*;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

/** The cache jobs through the screen, against a local server; FileDownloaderTest shares this app. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * X prefixes every extra name. CACHE is the shared map file, and OWN is the per-activity file
     * merged into it.
     */
    static final String X = "com.cydevia.lagudmasiv.extra.", CACHE = "audio_cache.dat", OWN = "Audio495506_cache.dat";
    /**
     * requests is written from server threads, hence the copy-on-write list. Each entry records
     * the name, the Accept header and the number of active Wi-Fi locks when the request arrived.
     * shown holds the notification text and progress as "text n/max".
     */
    final List<String> requests = new CopyOnWriteArrayList<>(), shown = new ArrayList<>();
    final List<Intent> events = new ArrayList<>();
    /**
     * arrived is released once for each slow request that reaches the server; counting down
     * release lets all of them answer.
     */
    final Semaphore arrived = new Semaphore(0);
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    AppHost host;
    ActivityController<Audio495506> screen;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be served while slow.mp3 holds a thread.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist.Builder list = new Playlist.Builder(null);
        list.name = "Audio495506/playlist_930201_804629_495506";
        list.id = Audio495506.class.getName();
        list.timestamp = System.currentTimeMillis();
        list.items = new ArrayList<>();
        for (String name : "a.mp3 b.mp3 page.mp3 slow.mp3 morning_tone.wav".split(" ")) {
            server.createContext("/" + name, ex -> {
                WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
                requests.add(name + " " + ex.getRequestHeaders().getFirst("Accept") + " lock " + shadowOf(wifi).getActiveLockCount());
                if (name.startsWith("slow")) {
                    arrived.release();
                    try {
                        // The wait is capped at 10 seconds, and tearDown counts down release so a
                        // held request ends with the test.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // page.mp3 answers as text/html while the others claim audio/mpeg, whatever the
                // file name says.
                ex.getResponseHeaders().set("Content-Type", name.startsWith("page") ? "text/html" : "audio/mpeg");
                ex.sendResponseHeaders(200, body(name).length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body(name));
                }
            });
            AudioItem.Builder item = new AudioItem.Builder();
            // The wav is an asset named by file name alone; the others are URLs on this server.
            boolean asset = name.endsWith("wav");
            item.url = asset ? name : base + name;
            item.title = name;
            item.type = asset ? AudioItem.Type.ASSET : AudioItem.Type.URL;
            list.items.add(item.build());
        }
        server.start();
        // External storage reports mounted for the whole test.
        ShadowEnvironment.setExternalStorageState("mounted");
        // AppHost is created after the handlers are registered, and each handler reads host.app
        // for the Wi-Fi manager only when a request arrives.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // The playlist file is written before any launch, so the screen loads these five items.
        new Playlist.FileTask(list.build()).save(host.app, "Audio495506_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String a : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR STATUS_CHANGE SAVED PROGRESS CANCELLED".split(" ")) {
            filter.addAction("com.cydevia.lagudmasiv.AudioCache.broadcast." + a);
            filter.addAction("com.cydevia.lagudmasiv.FileDownloader.broadcast." + a);
        }
        // The default category is added so that intents carrying it still match; a filter must
        // list every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This receiver is registered after AppHost cleared the broadcast-manager singleton, so it
        // uses the same manager the app sends through.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
                Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // Only PROGRESS events sample the notification, and only while it is posted.
                if (intent.getAction().endsWith("PROGRESS") && n != null) {
                    shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + n.extras.getInt(Notification.EXTRA_PROGRESS)
                            + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    static byte[] body(String name) {
        // The body has 500 bytes per character of the name, all set to the first letter: a.mp3
        // gives 2500 bytes of 'a'.
        byte[] body = new byte[name.length() * 500];
        Arrays.fill(body, (byte) name.charAt(0));
        return body;
    }

    void launch() {
        screen = host.launch();
    }

    /**
     * The group picks the action and the item id carries the row position; the screen must report
     * the item handled. With settle false, the started work stays pending.
     */
    void menu(int group, int position, boolean settle) {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(position);
        assertTrue(screen.get().onContextItemSelected(item));
        if (settle) {
            host.settle();
        }
    }

    void menu(int group, int position) {
        menu(group, position, true);
    }

    /** Statuses (STATUS_CHANGE) or paths (other actions) broadcast for the key by actions ending so. */
    List<String> seen(String action, String key) {
        List<String> out = new ArrayList<>();
        for (Intent i : events) {
            // Status events are keyed by FILE and yield STATUS; the rest are keyed by FROM_URI and
            // yield TO_PATH.
            boolean status = i.hasExtra(X + "STATUS");
            if (i.getAction().endsWith(action) && key.equals(i.getStringExtra(status ? X + "FILE" : X + "FROM_URI"))) {
                out.add(i.getStringExtra(status ? X + "STATUS" : X + "TO_PATH"));
            }
        }
        return out;
    }

    Intent last(String action) {
        // The last matching event wins; the result is null when none matched.
        Intent found = null;
        for (Intent i : events) {
            found = i.getAction().endsWith(action) ? i : found;
        }
        return found;
    }

    @Test
    public void savedMapIsLoadedByANewServiceInstance() {
        launch();
        // After menu(12, 0), the tests treat a.mp3 as cached, with a file at getFilePath(a).
        menu(12, 0);
        String a = base + "a.mp3";
        // Deleting the file first proves that SAVE_CACHE writes it again.
        assertTrue(host.app.deleteFile(CACHE));
        host.app.startService(new Intent("com.cydevia.lagudmasiv.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(host.app.getFileStreamPath(CACHE).exists());
        // Dropping the shared map for CACHE forces the fresh service to read it from the file.
        AudioCacheService.putCacheMap(CACHE, null);
        // This service is built outside AppHost, so it gets its intent directly and is neither
        // bound nor tracked.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // LOAD_CACHE takes the file name in the FILENAME extra; the settle that follows lets the
        // load finish.
        fresh.onStartCommand(new Intent("com.cydevia.lagudmasiv.AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", CACHE), 0, 1);
        host.settle();
        fresh.setCurrentFile(CACHE, true);
        assertEquals(DOWNLOADED, fresh.getItem(a).status);
        assertTrue(fresh.isDownloaded(a));
        // Both services must give the same path for a.mp3.
        assertEquals(cache.getFilePath(a), fresh.getFilePath(a));
    }

    @Test
    public void perActivityCacheIsMergedOnceThenDeleted() throws Exception {
        String x = base + "x.mp3", y = base + "y.mp3";
        // x is in both files with different statuses; y is only in the per-activity file.
        AudioCacheMap shared = new AudioCacheMap(9, null), own = new AudioCacheMap(9, null);
        shared.setStatus(x, STOPPED);
        shared.save(host.app, CACHE);
        own.setStatus(x, ERROR);
        own.setStatus(y, PAUSED);
        own.save(host.app, OWN);
        launch();
        // The shared status wins for x, while y comes over from the per-activity file.
        assertEquals(STOPPED, cache.getItem(x).status);
        assertEquals(PAUSED, cache.getItem(y).status);
        assertFalse(host.app.getFileStreamPath(OWN).exists());
        // After the merge, the per-activity file is gone and the service records it as not found.
        assertTrue(AudioCacheService.isNotFound(host.app, OWN));
        // A copy saved again after the merge is left alone by a restart, so the merge happens only
        // once.
        own.save(host.app, OWN);
        screen.pause().stop();
        screen.restart().resume();
        host.settle();
        assertTrue(host.app.getFileStreamPath(OWN).exists());
    }

    @Test
    public void mapKeepsAtMost1024ItemsAndDeletesTheFileItDrops() {
        launch();
        menu(12, 0);
        String a = base + "a.mp3", path = cache.getFilePath(a);
        // With a already in the map, 1023 more entries make 1024, and a stays.
        for (int i = 0; i < 1023; i++) {
            cache.setItemState(base + i, NONE);
        }
        assertTrue(cache.hasItem(a));
        // The 1025th entry pushes out a, the oldest entry, rather than the first filler.
        cache.setItemState(base + "last", NONE);
        host.settle();
        assertFalse(cache.hasItem(a));
        assertTrue(cache.hasItem(base + 0));
        // Dropping a deletes its file and broadcasts DELETED with that path.
        assertFalse(new File(path).exists());
        assertEquals(asList(path), seen("DELETED", a));
    }

    @Test
    public void screenRebindsOnRestartSyncsAndDrivesThePlayer() {
        launch();
        menu(12, 0);
        String a = base + "a.mp3", b = base + "b.mp3";
        // The cached file is removed without the service being told.
        assertTrue(new File(cache.getFilePath(a)).delete());
        screen.pause().stop();
        // Stopping the screen unbinds every service connection.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        screen.restart().resume();
        host.settle();
        // After the rebind on restart, a no longer counts as downloaded.
        assertFalse(cache.isDownloaded(a));
        AudioService player = host.service(AudioService.class);
        // Groups 14 to 18 act on the player, with each effect read back from AudioService.
        // Position moves during 500 ms of play, 16 pauses, and 18 returns to 0 and clears row 1's
        // cached progress. 15 plays row 1 and 17 stops.
        menu(14, 0);
        host.advance(500);
        menu(16, 0);
        assertTrue(player.getCurrentPosition() > 0);
        assertTrue(player.isPaused());
        menu(18, 0);
        assertEquals(0, player.getCurrentPosition());
        cache.setItemProgress(b, 40);
        menu(18, 1);
        assertEquals(0, cache.getItem(b).progress);
        menu(15, 1);
        assertEquals(b, player.getCurrentItem().url);
        assertTrue(player.isPlaying());
        menu(17, 1);
        assertTrue(player.isStopped());
    }
}
