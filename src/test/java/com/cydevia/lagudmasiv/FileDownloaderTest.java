package com.cydevia.lagudmasiv;

import static com.cydevia.lagudmasiv.CacheTest.X;
import static com.cydevia.lagudmasiv.CacheTest.body;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Downloads (and deletes) of cached items, and the downloader on its own; the app and server come from CacheTest. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    final CacheTest app = new CacheTest();
    AppHost host;
    AudioCacheService cache;
    String base, slow;
    File out;

    @Before
    public void setUp() throws Exception {
        app.setUp();
        host = app.host;
        cache = app.cache;
        base = app.base;
        out = new File(host.app.getFilesDir(), "out.mp3");
        slow = base + "slow.mp3";
    }

    @After
    public void tearDown() {
        app.tearDown();
    }

    Intent download(String uri, long timestamp) {
        return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TO_PATH", out.getPath()).putExtra(X + "TIMESTAMP", timestamp);
    }

    Intent cancel(String uri, long timestamp) {
        return new Intent(FileDownloader.Actions.CANCEL).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", timestamp);
    }

    void run(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    /** A downloader whose worker is waiting for the slow response, as the system runs one. */
    FileDownloader running(long timestamp) throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download(slow, timestamp), 0, 1);
        assertTrue(app.arrived.tryAcquire(10, TimeUnit.SECONDS));
        return downloader;
    }

    /** As the system destroys a service that stopped itself, then lets its worker finish the intent in hand. */
    void destroy(FileDownloader... downloaders) throws Exception {
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        List<Thread> workers = new ArrayList<>();
        for (FileDownloader downloader : downloaders) {
            assertTrue(shadowOf(downloader).isStoppedBySelf());
            workers.add(((Looper) looper.get(downloader)).getThread());
            downloader.onDestroy();
        }
        app.release.countDown();
        for (Thread worker : workers) {
            worker.join(10000);
        }
        host.settle();
    }

    @Test
    public void queuedDownloadIsFetchedRecordedAndThenAlreadyInCache() throws Exception {
        app.launch();
        app.menu(12, 0);
        String a = base + "a.mp3", path = cache.getFilePath(a);
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), app.seen("STATUS_CHANGE", a));
        assertEquals(asList("a.mp3 audio/* lock 1"), app.requests);
        assertEquals(0, shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
        assertEquals(asList("a.mp3 2500/2500"), app.shown);
        assertArrayEquals(body("a.mp3"), Files.readAllBytes(new File(path).toPath()));
        assertEquals(asList(path), app.seen("Cache.broadcast.DOWNLOADED", a));
        app.menu(12, 0);
        assertEquals(1, app.requests.size());
        assertEquals(asList(path), app.seen("ALREADY_IN_CACHE", a));
        assertEquals(CacheItem.Status.READY, cache.getItem(a).status);
        app.menu(12, 1);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        app.launch();
        app.menu(11, 1);
        AudioService player = host.service(AudioService.class);
        assertTrue(cache.isDownloaded(base + "b.mp3"));
        assertEquals(base + "b.mp3", player.getCurrentItem().url);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
    }

    @Test
    public void deleteRemovesTheFileOrNamesThePath() throws Exception {
        app.launch();
        app.menu(12, 0);
        app.menu(12, 1);
        String a = base + "a.mp3", b = base + "b.mp3", pa = cache.getFilePath(a), pb = cache.getFilePath(b);
        assertTrue(new File(pb).delete() && new File(pb).mkdir() && new File(pb, "x").createNewFile());
        app.menu(19, 0);
        app.menu(19, 1);
        assertFalse(new File(pa).exists());
        assertFalse(cache.isDownloaded(a));
        assertEquals(asList(pa), app.seen("DELETED", a));
        Intent error = app.last("Cache.broadcast.ERROR");
        assertEquals(b, error.getStringExtra(X + "FILE"));
        assertEquals("Unable to delete " + pb, error.getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(cache.isDownloaded(b));
    }

    @Test
    public void existingFileIsKeptUnlessOverwriteAndMissingPathIsAnError() throws Exception {
        String a = base + "a.mp3";
        Files.write(out.toPath(), "old".getBytes());
        run(download(a, 0).putExtra(X + "OVERWRITE", false));
        assertEquals("old", new String(Files.readAllBytes(out.toPath())));
        assertEquals(asList(out.getPath()), app.seen("Downloader.broadcast.DOWNLOADED", a));
        run(download(a, 0));
        assertArrayEquals(body("a.mp3"), Files.readAllBytes(out.toPath()));
        assertEquals(1, app.requests.size());
        run(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", a));
        assertEquals("Invalid parameters", app.last("Downloader.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void refusedMimeTypeEndsInError() {
        app.launch();
        app.menu(12, 2);
        String p = base + "page.mp3";
        assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), app.seen("STATUS_CHANGE", p));
        assertEquals("Unacceptable content type: text/html", app.last("Cache.broadcast.ERROR").getStringExtra(X + "FILE"));
        assertFalse(cache.isDownloaded(p));
        assertFalse(new File(cache.getFilePath(p)).exists());
    }

    @Test
    public void cancelFromTheScreenStopsTheRunningDownload() throws Exception {
        app.launch();
        app.menu(12, 3, false);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        app.arrived.acquireUninterruptibly();
        app.menu(13, 3, false);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        destroy(downloader);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertTrue(app.seen("DOWNLOADED", slow).isEmpty());
    }

    @Test
    public void cancelMustNameTheRunningUriAndNotPredateIt() throws Exception {
        FileDownloader downloader = running(1000);
        downloader.onStartCommand(cancel(slow, 999), 0, 2);
        downloader.onStartCommand(cancel(base + "a.mp3", 2000), 0, 3);
        downloader.onStartCommand(cancel("", 2000), 0, 4);
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        downloader.onStartCommand(cancel(slow, 1000), 0, 5);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        FileDownloader other = running(1000);
        other.onStartCommand(cancel(null, 1), 0, 2);
        destroy(downloader, other);
        assertFalse(out.exists());
        assertEquals(asList(null, null, out.getPath(), out.getPath()), app.seen("Downloader.broadcast.CANCELLED", slow));
        assertTrue(app.seen("DOWNLOADED", slow).isEmpty());
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        app.launch();
        String a = base + "a.mp3";
        run(download(a, 0).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        assertFalse(cache.hasItem(a));
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.load(host.app, "other.dat");
        assertTrue(other.isDownloaded(a));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(a));
        assertEquals(out.getName(), other.get(a).fileName);
        assertEquals(asList(out.getPath()), app.seen("Cache.broadcast.DOWNLOADED", a));
    }
}
