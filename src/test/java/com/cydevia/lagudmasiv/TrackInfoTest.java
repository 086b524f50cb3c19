/*
 * Robolectric tests for the track-info action (context menu group 6): a progress dialog is shown
 * while metadata loads, then a dialog lists the visible sections. Asset and file tags come from
 * ShadowMediaMetadataRetriever. Streams are read from a local server that imitates a SHOUTcast v1
 * 7.html page and counts every request in hits. The tests also cover cancelling, remembered
 * failures, activity recreation and the StreamMetadata and TrackMetadata parsers.
 */
package com.cydevia.lagudmasiv;

import static android.media.MediaMetadataRetriever.*;
import static com.cydevia.lagudmasiv.AudioItem.Type.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * shown() reads the sections in this order and keeps only the visible ones.
     */
    private static final int[] SECTIONS = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};
    /**
     * The fields are current listeners, status, peak, max, unique and bitrate, then a title that
     * may itself hold commas and entities.
     */
    private static final byte[] PAGE = "<html><body>12,1,40,100,9,128,Caf\u00e9 &amp; Co, Live</body></html>"
            .getBytes(StandardCharsets.ISO_8859_1);
    /**
     * A stream shows its title and the page title, decoded, a statistics block and the
     * description; the artist, album and year sections stay hidden.
     */
    private static final List<String> RADIO = asList("Radio\n\nCaf\u00e9 & Co, Live",
            "Server is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
            "About Radio");
    private static final List<String> MORNING = asList("Sunrise", "Ana", "Dawn", "2019", "About Morning");
    private final AppHost host = new AppHost();
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Counts every request, including 404s, so a test can prove that nothing was fetched or
     * fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private ActivityController<Audio495506> screen;

    @After
    public void stopServers() {
        servers.forEach(s -> s.stop(0));
    }

    /**
     * The description "About " plus the title is always the last visible section.
     */
    private static AudioItem item(AudioItem.Type type, String url, String title) {
        AudioItem.Builder b = new AudioItem.Builder();
        b.type = type;
        b.url = url;
        b.title = title;
        b.description = "About " + title;
        return b.build();
    }

    /**
     * The playlist is saved as already LOADED before the launch, so the screen opens with these
     * items.
     */
    private void launch(AudioItem... items) throws Exception {
        Playlist.Builder b = new Playlist.Builder(null);
        b.id = Audio495506.class.getName();
        b.name = "Test";
        b.items = new ArrayList<>(asList(items));
        b.timestamp = System.currentTimeMillis();
        b.state = Playlist.Builder.State.LOADED;
        new Playlist.FileTask(b.build()).save(host.app, "Audio495506_playlist.json");
        screen = host.launch();
    }

    /** Serves 7.html, to browsers only as SHOUTcast v1 does; returns the stream URL. */
    private String serve(int code, byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Counted before the path check, so even refused requests show up in hits.
            hits.incrementAndGet();
            // Only a /7.html request with a Mozilla User-Agent gets the given code and body; any
            // other request gets a 404.
            boolean page = ex.getRequestURI().getPath().equals("/7.html")
                    && ex.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            ex.sendResponseHeaders(page ? code : 404, page ? body.length : -1);
            ex.getResponseBody().write(page ? body : new byte[0]);
            ex.close();
        });
        server.start();
        servers.add(server);
        // The ";stream.mp3" path is the stream URL; the page is looked up on the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void trackInfo(int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        // The selection must be handled, so it returns true.
        assertTrue(screen.get().onContextItemSelected(menuItem));
    }

    private static List<String> shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = new ArrayList<>();
        for (int id : SECTIONS) {
            TextView text = (TextView) dialog.findViewById(id);
            // Hidden sections are skipped, so an empty album yields four texts, not five.
            if (text.getVisibility() == View.VISIBLE) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static void tag(DataSource source, String... values) {
        // values must follow this key order: title, artist, album, year.
        int[] keys = {METADATA_KEY_TITLE, METADATA_KEY_ARTIST, METADATA_KEY_ALBUM, METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
    }

    /** The retriever's source for an asset (AppHost names a descriptor by file and offset). */
    private DataSource asset(String name) throws Exception {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    @Test
    public void assetAndFileTracksShowTheirTags() throws Exception {
        File song = new File(host.app.getFilesDir(), "song.mp3");
        tag(asset("morning_tone.wav"), "Sunrise", "Ana", "Dawn", "2019");
        // song.mp3 is never written; only its path is tagged, and the empty album is hidden later.
        tag(DataSource.toDataSource(song.getPath()), "Dusk", "Ben", "", "2001");
        launch(item(ASSET, "morning_tone.wav", "Morning"), item(FILE, song.getPath(), "Song"));
        trackInfo(0);
        // A progress dialog comes first and the info dialog only after settling.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        assertEquals(MORNING, shown());
        trackInfo(1);
        host.settle();
        assertEquals(asList("Dusk", "Ben", "2001", "About Song"), shown());
    }

    @Test
    public void liveStreamShowsServerStatisticsUnlessCancelled() throws Exception {
        launch(item(STREAM, serve(200, PAGE), "Radio"));
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling before the work runs must stop the request: no hit, and no new dialog.
        progress.cancel();
        host.settle();
        assertEquals(0, hits.get());
        assertSame(progress, ShadowDialog.getLatestDialog());
        trackInfo(0);
        host.settle();
        assertEquals(RADIO, shown());
    }

    @Test
    public void failingStreamIsRememberedAndShowsTheItemAlone() throws Exception {
        // The server answers 500, so only the item's own title and description remain.
        launch(item(STREAM, serve(500, new byte[0]), "Gone"));
        for (int i = 0; i < 2; i++) {
            trackInfo(0);
            host.settle();
            assertEquals(asList("Gone", "About Gone"), shown());
            ShadowDialog.getLatestDialog().cancel();
        }
        // Two attempts make a single request, so the failure is remembered.
        assertEquals(1, hits.get());
    }

    @Test
    public void unreadableAssetsShowTheItemWithoutHanging() throws Exception {
        // The evening asset throws when read and missing.wav does not exist; both must close the
        // progress dialog and fall back to the item.
        ShadowMediaMetadataRetriever.addException(asset("evening_tone.wav"), new IllegalArgumentException("corrupt"));
        launch(item(ASSET, "missing.wav", "Missing"), item(ASSET, "evening_tone.wav", "Broken"));
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.settle();
        assertFalse(progress.isShowing());
        assertEquals(asList("Missing", "About Missing"), shown());
        trackInfo(1);
        host.settle();
        assertEquals(asList("Broken", "About Broken"), shown());
    }

    @Test
    public void recreationRestartsAPendingFetchAndRestoresAnOpenDialog() throws Exception {
        tag(asset("morning_tone.wav"), "Sunrise", "Ana", "Dawn", "2019");
        launch(item(ASSET, "morning_tone.wav", "Morning"), item(STREAM, serve(200, PAGE), "Radio"));
        trackInfo(0);
        // Recreating while the fetch is pending must restart it and show the result on the new
        // activity.
        screen.recreate();
        host.settle();
        assertEquals(MORNING, shown());
        ShadowDialog.getLatestDialog().cancel();
        trackInfo(1);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        screen.recreate();
        host.settle();
        // A new dialog instance is restored after recreation.
        assertNotSame(info, ShadowDialog.getLatestDialog());
        assertEquals(RADIO, shown());
        // One hit in total: the restored dialog does not fetch the page again.
        assertEquals(1, hits.get());
    }

    @Test
    public void sevenHtmlParsing() {
        StreamMetadata m = StreamMetadata.parse("<HTML><head></head><BODY> 3, 0 ,5,50,2,64</BODY></HTML>");
        // Leading and trailing spaces are trimmed and HTML tags are stripped; " 3, 0 ,5,50,2,64"
        // gives current 3, status 0, peak 5, max 50, unique 2 and bitrate 64.
        assertEquals(asList(0, 3, 2, 5, 50, 64), asList(m.status, m.currentListeners,
                m.uniqueListeners, m.peakListeners, m.maxListeners, m.bitrate));
        assertEquals("", m.getTitle());
        // Known named and numeric entities are decoded; the unknown &bogus; is left as it stands.
        assertEquals("It's <A> &bogus; &", StreamMetadata.parse("1,1,1,1,1,1,It&#39;s &lt;&#x41;&gt; &bogus; &amp;").getTitle());
        // Fewer than six numbers, or a number field that is not numeric, gives null.
        assertNull(StreamMetadata.parse("12,1,40"));
        assertNull(StreamMetadata.parse("<body>12,1,forty,100,9,128,Song</body>"));
    }

    @Test
    public void yearFallsBackToTheDateTag() {
        String[] dates = {"20080101T000000.000Z", "19040101T000000.000Z", "20100101T000000.000Z"};
        // Only the third source has a year tag, which wins over its date.
        ShadowMediaMetadataRetriever.addMetadata(dates[2], METADATA_KEY_YEAR, "1999");
        List<String> years = new ArrayList<>();
        for (String date : dates) {
            ShadowMediaMetadataRetriever.addMetadata(date, METADATA_KEY_DATE, date);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(date);
            years.add(MetadataTask.TrackMetadata.read(retriever).year);
        }
        // 2008 comes from the date; the date that starts with 1904 gives an empty year; 1999 comes
        // from the year tag.
        assertEquals(asList("2008", "", "1999"), years);
    }
}
