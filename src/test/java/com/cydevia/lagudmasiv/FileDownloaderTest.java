/*
 * Drives FileDownloader and the audio cache through a CacheTest instance used as a fixture, whose
 * setUp and tearDown are called by hand so this class shares its host, cache, local server and
 * broadcast log. Helpers build download and cancel intents with X-prefixed extras. They then
 * either run them to completion with settle, or only start the services so a worker can stay
 * blocked on the slow response. Slow downloads depend on two handshakes in CacheTest: a permit on
 * arrived means the slow request reached the server, and counting down release lets its response
 * finish. Row-menu tests go through the track screen's long-press dialog.
 */
package com.cydevia.lagudmasiv;

import static com.cydevia.lagudmasiv.CacheTest.X;
import static com.cydevia.lagudmasiv.CacheTest.body;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Downloads (and deletes) of cached items, and the downloader on its own; the app and server come from CacheTest. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Not run as a test here; its fields (host, cache, base, arrived, release, requests) are what
     * every test reads.
     */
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
        // Default TO_PATH of every download intent, so most tests check this one file.
        out = new File(host.app.getFilesDir(), "out.mp3");
        slow = base + "slow.mp3";
    }

    @After
    public void tearDown() {
        app.tearDown();
    }

    /**
     * Sets FROM_URI, TO_PATH and TIMESTAMP but no OVERWRITE; the overwrite test shows that an
     * existing file is then replaced.
     */
    Intent download(String uri, long timestamp) {
        return new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                .putExtra(X + "TO_PATH", out.getPath()).putExtra(X + "TIMESTAMP", timestamp);
    }

    /**
     * The cancel test shows a cancel takes effect only when its URI names the running download and
     * its timestamp is not earlier than the download's, or when the URI is null.
     */
    Intent cancel(String uri, long timestamp) {
        return new Intent(FileDownloader.Actions.CANCEL, null, host.app, FileDownloader.class).putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", timestamp);
    }

    /**
     * Settles the host, so the download and its broadcasts are finished before the caller checks
     * them.
     */
    void run(Intent intent) {
        host.app.startService(intent);
        host.settle();
    }

    /**
     * Only starts the services without settling, so a worker blocked on the slow response stays
     * blocked and further intents can reach the running service.
     */
    void start(Intent intent) {
        host.app.startService(intent);
        host.startServices();
    }

    /** The downloader whose worker is waiting for the slow response. */
    FileDownloader running(long timestamp) throws Exception {
        start(download(slow, timestamp));
        // Waits up to ten seconds for the slow request to reach the server; a timeout means the
        // worker never started.
        assertTrue(app.arrived.tryAcquire(10, TimeUnit.SECONDS));
        return host.service(FileDownloader.class);
    }

    /** Long-presses a row, taps the item so titled (if any) and starts what it asks; returns the titles. */
    List<String> rowMenu(int position, String title) {
        ((RecyclerView) app.screen.get().findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position).performLongClick();
        // Reads whichever dialog opened last, so only one row menu should be open at a time.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItemAtPosition(i).toString());
        }
        // A null title only lists the entries and leaves the dialog open.
        if (title != null) {
            // The title must be one of the listed entries, since its position in titles is the
            // item clicked.
            shadowOf(items).performItemClick(titles.indexOf(title));
            // Starts services without settling, so a slow download begun from the menu is still
            // running when this returns.
            host.startServices();
        }
        return titles;
    }

    @Test
    public void rowMenuDownloadsCancelsDeletesAndPlaysTheCachedCopy() throws Exception {
        app.launch();
        String a = base + "a.mp3", b = base + "b.mp3";
        // Row 4's menu offers no download entries.
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm", "Share"), rowMenu(4, null));
        rowMenu(3, "Download");
        // Blocks until the slow request is at the server, so the cancel below hits a running
        // download.
        app.arrived.acquireUninterruptibly();
        rowMenu(3, "Cancel download");
        // Released only after the cancel, so the worker wakes to find itself cancelled and must
        // leave no partial file behind.
        app.release.countDown();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getFilePath(slow)).exists());
        rowMenu(0, "Download");
        host.settle();
        app.menu(12, 0);
        rowMenu(1, "Download and play");
        host.settle();
        AudioService player = host.service(AudioService.class);
        assertTrue(cache.isDownloaded(a) && cache.isDownloaded(b));
        assertEquals(1, app.seen("ALREADY_IN_CACHE", a).size());
        // Once its queue is empty the cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals(b, player.getCurrentItem().url);
        // The player plays the cached copy of b rather than streaming it.
        assertTrue(player.isPlaying() && !player.isStreaming());
        String pa = cache.getFilePath(a);
        assertTrue(new File(pa).exists());
        // With no active network the delete below must still go through.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rowMenu(0, "Delete download");
        host.settle();
        assertFalse(new File(pa).exists() || cache.isDownloaded(a));
        assertEquals(asList(pa), app.seen("DELETED", a));
    }

    @Test
    public void deleteThatFailsNamesThePath() throws Exception {
        app.launch();
        app.menu(12, 1);
        String b = base + "b.mp3", pb = cache.getFilePath(b);
        // b's cached file becomes a non-empty directory, so File.delete on it returns false and
        // the cache's delete fails.
        assertTrue(new File(pb).delete() && new File(pb).mkdir() && new File(pb, "x").createNewFile());
        app.menu(19, 1);
        Intent error = app.last("Cache.broadcast.ERROR");
        assertEquals(b, error.getStringExtra(X + "FILE"));
        assertEquals("Unable to delete " + pb, error.getStringExtra(X + "ERROR_MESSAGE"));
        // A failed delete leaves the item marked as downloaded.
        assertTrue(cache.isDownloaded(b));
    }

    @Test
    public void existingFileIsKeptUnlessOverwriteDirectoryTakesTheUriNameAndMissingPathIsAnError() throws Exception {
        String a = base + "a.mp3";
        Files.write(out.toPath(), "old".getBytes());
        run(download(a, 0).putExtra(X + "OVERWRITE", false));
        // With OVERWRITE false the old content stays, yet DOWNLOADED is still broadcast with the
        // target path.
        assertEquals("old", new String(Files.readAllBytes(out.toPath())));
        assertEquals(asList(out.getPath()), app.seen("Downloader.broadcast.DOWNLOADED", a));
        run(download(a, 0));
        assertArrayEquals(body("a.mp3"), Files.readAllBytes(out.toPath()));
        // One request in all: the first run returned without contacting the server because the
        // file already existed.
        assertEquals(1, app.requests.size());
        File dir = new File(host.app.getFilesDir(), "dir");
        assertTrue(dir.mkdir());
        // A directory as TO_PATH receives a file named after the URI's last segment, here a.mp3.
        run(download(a, 0).putExtra(X + "TO_PATH", dir.getPath()));
        assertArrayEquals(body("a.mp3"), Files.readAllBytes(new File(dir, "a.mp3").toPath()));
        // No TO_PATH and no TIMESTAMP are given.
        run(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", a));
        assertEquals("Invalid parameters", app.last("Downloader.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void refusedMimeTypeEndsInError() {
        app.launch();
        app.menu(12, 2);
        String p = base + "page.mp3";
        // page.mp3 is served as text/html, so the item goes from QUEUED to DOWNLOADING and ends in
        // ERROR with no file kept.
        assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), app.seen("STATUS_CHANGE", p));
        assertEquals("Unacceptable content type: text/html", app.last("Cache.broadcast.ERROR").getStringExtra(X + "FILE"));
        assertFalse(cache.isDownloaded(p));
        assertFalse(new File(cache.getFilePath(p)).exists());
    }

    @Test
    public void cancelMustNameTheRunningUriAndNotPredateIt() throws Exception {
        // Download of slow with timestamp 1000 is running; the next three cancels are each
        // refused, by an earlier timestamp (999), another URI, and an empty URI.
        FileDownloader downloader = running(1000);
        start(cancel(slow, 999));
        start(cancel(base + "a.mp3", 2000));
        start(cancel("", 2000));
        // The same instance shows none of those cancels stopped the service.
        assertSame(downloader, host.service(FileDownloader.class));
        start(cancel(slow, 1000));
        // A different instance means the matching cancel (same URI, equal timestamp 1000)
        // destroyed the service.
        assertNotSame(downloader, host.service(FileDownloader.class));
        running(1000);
        // A null URI cancels the running download even though its timestamp 1 predates it.
        start(cancel(null, 1));
        app.release.countDown();
        host.settle();
        assertFalse(out.exists());
        assertEquals(asList(null, null, out.getPath(), out.getPath()), app.seen("Downloader.broadcast.CANCELLED", slow));
        assertTrue(app.seen("DOWNLOADED", slow).isEmpty());
        // A cancel with nothing running produces no error broadcast.
        run(cancel(slow, 0));
        assertNull(app.last("Downloader.broadcast.ERROR"));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        app.launch();
        String a = base + "a.mp3";
        // AUDIO_CACHE_FILENAME sends the finished download's record to other.dat instead of the
        // app's own cache.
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
