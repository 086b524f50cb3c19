/*
 * Exercises the track screen's controls bar and options menu: shuffle and repeat buttons and
 * submenus, share text, jumping to the playing track, and tinting from a toolbar swatch. Each test
 * gets its own AppHost. launchWith first writes the playlist file the screen loads. restart
 * destroys the activity and launches a new one on the same host, so AudioService and saved state
 * carry over. Assertions read the service's playlist and repeat mode, toasts, checked menu items,
 * the share intent and the colour filters on control icons.
 */
package com.cydevia.lagudmasiv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydevia.lagudmasiv.Playlist.RepeatMode;
import com.cydevia.lagudmasiv.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class ControlsMenuTest {
    /**
     * WHITE is the toolbar's icon colour. DIM is white at alpha 0x42 (66), the colour the
     * indicators take while off.
     */
    private static final int WHITE = 0xFFFFFFFF, DIM = 0x42FFFFFF;
    private static final String SONG = "http://localhost/song.mp3", B = "http://localhost/b.mp3";
    /**
     * As a field initialiser, it gives each test method's instance a new host.
     */
    private final AppHost host = new AppHost();
    private ActivityController<Audio495506> controller;
    private Audio495506 screen;

    private void launch() {
        controller = host.launch();
        screen = controller.get();
    }

    private void restart() {
        // A full destroy followed by settle lets whatever the screen does on the way out complete
        // before the new activity is created.
        controller.pause().stop().destroy();
        host.settle();
        launch();
    }

    /** Saves the playlist file the screen loads, with the given selected index, then launches. */
    private void launchWith(int current, AudioItem... items) throws Exception {
        Playlist.Builder b = new Playlist.Builder(null);
        b.id = Audio495506.class.getName();
        b.name = "Audio495506/playlist_930201_804629_495506";
        b.items = new ArrayList<>(Arrays.asList(items));
        b.timestamp = System.currentTimeMillis();
        Playlist p = b.build();
        // -1 leaves nothing selected; any other value selects that row in the saved file.
        p.setCurrentIndex(current);
        new Playlist.FileTask(p).save(host.app, "Audio495506_playlist.json");
        launch();
    }

    private static AudioItem item(String url, AudioItem.Type type, String... text) {
        AudioItem.Builder b = new AudioItem.Builder();
        // copyOf pads missing texts with null, so title, artist, album and year may each be null.
        String[] f = Arrays.copyOf(text, 4);
        b.url = url;
        b.type = type;
        b.title = f[0];
        b.artist = f[1];
        b.album = f[2];
        b.year = f[3];
        return b.build();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private String sharedText() {
        // Each call consumes the next started activity, which must be a plain-text ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String shareRow(int position) {
        // The context item carries the row position as its id, in group 4.
        RoboMenuItem row = new RoboMenuItem(position);
        row.setGroupId(4);
        assertTrue(screen.onContextItemSelected(row));
        return sharedText();
    }

    private boolean checked(int id) {
        Menu options = shadowOf(screen).getOptionsMenu();
        // onPrepareOptionsMenu is called so the checks reflect the current mode, not the mode when
        // the menu was built.
        screen.onPrepareOptionsMenu(options);
        return options.findItem(id).isChecked();
    }

    private void assertTint(int color, int... ids) {
        for (int id : ids) {
            // Filters are compared by equality, so both the colour and the SRC_IN mode must match.
            assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), ((ImageView) screen.findViewById(id)).getColorFilter());
        }
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private int background() {
        return ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor();
    }

    private static void assertPermutation(List<Integer> order, int size) {
        // Comparing the sorted order with 0..size-1 shows each index appears exactly once.
        assertEquals(IntStream.range(0, size).boxed().collect(Collectors.toList()), order.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void shuffleButtonTogglesWithToastAndSurvivesRestart() {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTint(WHITE, R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        // The shipped playlist has three tracks, so the shuffle order must be a permutation of 0,
        // 1 and 2.
        assertPermutation(service().getPlaylist().shuffleOrder, 3);
        // After restart, the checked item and the icon tint come from the mode kept across the
        // restart.
        restart();
        assertTrue(checked(R.id.shuffle_mode_on));
        assertTint(WHITE, R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTint(DIM, R.id.indicator_shuffle);
        assertEquals(ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
    }

    @Test
    public void shuffleSubmenuSetsModeWithoutToast() {
        launch();
        menu(R.id.shuffle_mode_on);
        // The submenu changes the mode silently, unlike the button.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertTrue(checked(R.id.shuffle_mode_on));
        menu(R.id.shuffle_mode_off);
        assertEquals(ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTint(DIM, R.id.indicator_shuffle);
    }

    @Test
    public void repeatButtonCyclesModesWithToastsAndIcons() {
        launch();
        // Each click advances one step from OFF: one track, then all tracks, then back to OFF.
        // Both repeating modes draw white and OFF draws dim.
        RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] tints = {WHITE, WHITE, DIM};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            // The icon is identified by the drawable resource it was created from.
            assertEquals(icons[i], shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            assertTint(tints[i], R.id.indicator_repeat);
        }
    }

    @Test
    public void repeatSubmenuSetsModeAndSurvivesRestart() {
        launch();
        menu(R.id.repeat_mode_all);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(RepeatMode.ALL_TRACKS, service().getRepeatMode());
        restart();
        assertTrue(checked(R.id.repeat_mode_all));
        menu(R.id.repeat_mode_single);
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(RepeatMode.ONE_TRACK, service().getRepeatMode());
    }

    @Test
    public void shareOptionWithNothingSelectedSharesAppName() {
        launch();
        menu(R.id.share);
        // With no selection and nothing playing, the app name follows "Listening to".
        assertEquals("Listening to Music Player", sharedText());
    }

    @Test
    public void shareOptionSharesSelectedItemThenNowPlaying() throws Exception {
        launchWith(1, item(SONG, AudioItem.Type.URL, "Song", "Artist", "", "1999"), item(B, AudioItem.Type.URL));
        menu(R.id.share);
        // Selected index 1 has no title, so its URL is shared.
        assertEquals("Listening to " + B, sharedText());
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        menu(R.id.share);
        assertEquals("Listening to Song " + SONG, sharedText());
    }

    @Test
    public void rowShareSendsTitleArtistYearOrUrl() throws Exception {
        launchWith(-1, item(SONG, AudioItem.Type.URL, "Song", "Artist", "", "1999"), item(B, AudioItem.Type.URL));
        // A row share for a URL item puts artist and year in brackets before the URL; a titleless
        // item gives only its URL.
        assertEquals("Listening to Song (Artist, 1999) " + SONG, shareRow(0));
        assertEquals("Listening to " + B, shareRow(1));
    }

    @Test
    public void shareTextRules() throws Exception {
        launchWith(-1, item("morning_tone.wav", AudioItem.Type.ASSET, "Tune", "", "Album", "2001"),
                item("/x.mp3", AudioItem.Type.FILE, "Solo", "A", "B"),
                item("http://localhost/live", AudioItem.Type.STREAM, "Plain"),
                item("evening_tone.wav", AudioItem.Type.ASSET));
        // Asset and file items share no location, while a stream keeps its URL. Empty or missing
        // fields are skipped: (Album, 2001) has no artist and (A, B) has no year. An asset without
        // a title falls back to its name.
        assertEquals("Listening to Tune (Album, 2001)", shareRow(0));
        assertEquals("Listening to Solo (A, B)", shareRow(1));
        assertEquals("Listening to Plain http://localhost/live", shareRow(2));
        assertEquals("Listening to evening_tone.wav", shareRow(3));
    }

    @Test
    public void gotoCurrentTrackScrollsToPlayingRowElseShowsToast() throws Exception {
        // Thirty rows let row 28 be scrolled out of view.
        AudioItem[] items = new AudioItem[30];
        for (int i = 0; i < items.length; i++) {
            items[i] = item("http://localhost/t" + i + ".mp3", AudioItem.Type.URL);
        }
        launchWith(-1, items);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        RecyclerView.LayoutManager rows = list.getLayoutManager();
        list.scrollToPosition(28);
        host.settle();
        // Clicking row 28 plays it; scrolling back to 0 detaches its view.
        rows.findViewByPosition(28).performClick();
        list.scrollToPosition(0);
        host.settle();
        assertNull(rows.findViewByPosition(28));
        menu(R.id.goto_current_track);
        // The toast count stays at 1, so a playing track brings a scroll instead of a second
        // toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotNull(rows.findViewByPosition(28));
    }

    @Test
    public void controlsTakeToolbarColours() {
        launch();
        assertTint(WHITE, R.id.play, R.id.pause, R.id.prev, R.id.next);
        assertTint(DIM, R.id.indicator_shuffle, R.id.indicator_repeat);
        for (int id : new int[] {R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertEquals(WHITE, ((TextView) screen.findViewById(id)).getCurrentTextColor());
        }
        // The swatch gives background then foreground: the bar takes 0xFF336699, icons turn black,
        // and inactive indicators are black at the same 0x42 alpha.
        screen.onToolbarSwatchReady(0xFF336699, 0xFF000000);
        assertEquals(0xFF336699, background());
        assertTint(0xFF000000, R.id.play, R.id.next);
        assertTint(0x42000000, R.id.indicator_shuffle);
        // Passing -1 for both leaves the earlier background in place, and play goes back to white.
        screen.onToolbarSwatchReady(-1, -1);
        assertEquals(0xFF336699, background());
        assertTint(WHITE, R.id.play);
    }
}
