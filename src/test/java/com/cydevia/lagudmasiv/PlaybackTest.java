/*
 * Tests playback through the Audio495506 screen and AudioService. launch registers a local
 * receiver that appends each broadcast extra to heard as "<word> <value>", then launches the
 * screen. Tests tap rows and buttons, advance the host clock and compare both heard and the
 * one-line summary from shown(). The last tests check Playlist's next/previous rules and
 * TimeFormatter on their own.
 */
package com.cydevia.lagudmasiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private static final String B = "com.cydevia.lagudmasiv.broadcast.", X = "com.cydevia.lagudmasiv.extra.";
    /**
     * Length of each track in milliseconds, shown as 0:02.
     */
    private static final int END = AppHost.TRACK_MILLIS;
    private final AppHost host = new AppHost();
    private final List<String> heard = new ArrayList<>();
    private Audio495506 screen;

    private void launch() {
        IntentFilter filter = new IntentFilter();
        // Only these player broadcasts are recorded.
        for (String a : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keys ending in TYPE are skipped, so one broadcast may add several entries, one
                // per remaining extra.
                for (String k : i.getExtras().keySet()) {
                    if (!k.endsWith("TYPE")) {
                        // Splitting on '.' and '_' leaves the first word of the action at index 4:
                        // B + "NOW_PLAYING_TEXT_CHANGED" gives "NOW", so a title extra is heard as
                        // "NOW Evening Tone".
                        heard.add(i.getAction().split("[._]")[4] + " " + i.getExtras().get(k));
                    }
                }
            }
        }, filter);
        // The receiver is registered first so broadcasts sent during launch are heard.
        screen = host.launch().get();
    }

    private AudioService service() { return host.service(AudioService.class); }

    private View view(int id) { return screen.findViewById(id); }

    /**
     * Index counts laid-out children, all three rows fitting on screen.
     */
    private View row(int i) { return ((RecyclerView) view(R.id.recycler)).getChildAt(i); }

    private String text(int id) { return ((TextView) view(id)).getText().toString(); }

    /**
     * Settling after each tap lets the service act and the screen catch up before the next check.
     */
    private void press(View v) { v.performClick(); host.settle(); }

    private void menu(int id) { shadowOf(screen).clickMenuItem(id); host.settle(); }

    /** title|elapsed/total|play or pause button|row that shows a play state */
    private String shown() {
        // State strings are joined without separators, which stays readable because at most one
        // row shows a state.
        String state = "";
        for (int i = 0; i < 3; i++) {
            CharSequence d = row(i).findViewById(R.id.track_state).getContentDescription();
            state += d == null ? "" : i + " " + d;
        }
        return text(R.id.track_title) + "|" + text(R.id.time_current) + "/" + text(R.id.time_total) + "|"
                + (view(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + "|" + state;
    }

    @Test
    public void tappingRowsPlaysThoseTracks() {
        launch();
        press(row(1));
        assertEquals("[STATE Preparing, NOW Evening Tone, TRACK 1, STATE Playing]", heard.toString());
        assertEquals("Evening Tone|0:00/0:02|pause|1 Playing", shown());
        assertEquals(END, ((SeekBar) view(R.id.seekbar)).getMax());
        press(row(2));
        assertEquals("Night Tone|0:00/0:02|pause|2 Playing", shown());
    }

    @Test
    public void pausePlayAndStop() {
        launch();
        press(row(0));
        host.advance(1000);
        press(view(R.id.pause));
        int position = service().getCurrentPosition();
        assertEquals("Morning Tone|0:01/0:02|play|0 Paused", shown());
        View elapsed = view(R.id.time_current);
        host.advance(500);
        // While paused the elapsed time blinks: hidden 500 ms after the check, shown again at 1000
        // ms, with the position unchanged.
        assertEquals(View.INVISIBLE, elapsed.getVisibility());
        host.advance(500);
        assertEquals(position + " " + View.VISIBLE, service().getCurrentPosition() + " " + elapsed.getVisibility());
        press(view(R.id.play));
        host.advance(300);
        assertTrue(service().getCurrentPosition() >= position + 300);
        assertEquals("Morning Tone|0:01/0:02|pause|0 Playing", shown());
        menu(R.id.stop);
        assertEquals("|0:00/0:02|play|", shown());
    }

    @Test
    public void prevAndNextMoveTheServiceOnlyForThisList() {
        launch();
        press(row(0));
        press(view(R.id.next));
        assertEquals("Evening Tone|0:00/0:02|pause|1 Playing", shown());
        press(view(R.id.prev));
        // Previous from the first track wraps to the last, 0 to 2.
        press(view(R.id.prev));
        assertEquals("Night Tone|0:00/0:02|pause|2 Playing", shown());
        service().setPlaylist(new Playlist.Builder(host.app).build());
        press(view(R.id.next));
        press(view(R.id.next));
        assertEquals(1, Audio495506_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        launch();
        press(row(0));
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        heard.clear();
        // A user drag to 100 ms seeks the service there, broadcasts POSITION 100 and shows 0:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        host.settle();
        assertEquals("[POSITION 100] 100 0:00", heard + " " + service().getCurrentPosition() + " " + text(R.id.time_current));
        host.advance(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffle() {
        launch();
        menu(R.id.repeat_mode_all);
        press(row(2));
        // With repeat all, the end of the last track wraps to the first.
        host.advance(END + 100);
        assertEquals("Morning Tone|0:00/0:02|pause|0 Playing", shown());
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_on);
        List<Integer> order = service().getPlaylist().shuffleOrder;
        press(row(order.get(0)));
        heard.clear();
        // Three track lengths plus 100 ms: with repeat off the shuffle order plays order[1] then
        // order[2], then stops instead of wrapping.
        host.advance(3 * END + 100);
        // Keeps only track changes and the final Stopped state, dropping timing-dependent entries.
        heard.removeIf(h -> !h.matches("TRACK.*|.*Stopped"));
        assertEquals("[TRACK " + order.get(1) + ", TRACK " + order.get(2) + ", STATE Stopped]", heard.toString());
    }

    @Test
    public void tracksThatCannotBeLoadedShowTheError() {
        String url = "http://127.0.0.1/a.mp3";
        // Duration END and no preparation delay, with an error raised 500 ms into playback.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(END, 0);
        failing.scheduleErrorAtOffset(500, 1, 0);
        // Registered before launch so a player given this URL uses the failing media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, Uri.parse(url)), failing);
        launch();
        Playlist list = service().getPlaylist();
        list.folder = "tones";
        press(row(2));
        // With folder set to "tones" Night Tone cannot be loaded: the player stops and the error
        // text replaces the title, with total time 0:00.
        assertEquals("[STATE Stopped, ERROR Unable to play Night Tone]", heard.toString());
        assertEquals("Unable to play Night Tone|0:00/0:00|play|", shown());
        list.items.get(0).type = AudioItem.Type.FILE;
        list.items.get(1).type = AudioItem.Type.URL;
        list.items.get(1).url = url;
        press(row(0));
        // A FILE track plays from storage, so it is not streaming.
        assertEquals("Playing false", service().getState() + " " + service().isStreaming());
        press(row(1));
        assertEquals("Playing true", service().getState() + " " + service().isStreaming());
        host.advance(600);
        // The URL track streams until the scheduled error at 500 ms; 600 ms shows its error while
        // keeping its 0:02 total.
        assertEquals("Unable to play Evening Tone|0:00/0:02|play|", shown());
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOncePerLaunch() {
        ActivityController<Audio495506> controller = host.launch(new Intent(host.app, Audio495506.class).putExtra("AutoPlayTrack", 2));
        screen = controller.get();
        assertEquals("Night Tone|0:00/0:02|pause|2 Playing", shown());
        menu(R.id.stop);
        // After stop and recreate the AutoPlayTrack extra is not acted on again, so the service
        // stays stopped.
        screen = controller.recreate().get();
        host.settle();
        assertTrue(service().isStopped());
    }

    @Test
    public void returningAfterTheTrackChangedShowsTheServicesTrack() {
        ActivityController<Audio495506> controller = host.launch();
        screen = controller.get();
        press(row(1));
        controller.pause().stop();
        host.settle();
        // While the screen is stopped track 1 ends and the service moves to track 2, which the
        // resumed screen must show.
        host.advance(END + 100);
        controller.restart().start().resume();
        host.settle();
        assertEquals("Night Tone|0:00/0:02|pause|2 Playing", shown());
    }

    @Test
    public void serviceFollowsTheManagersPlaylist() {
        launch();
        press(row(1));
        menu(R.id.refresh);
        // After refresh the service holds the very Playlist object the manager built.
        assertTrue(Audio495506_PlaylistManager.getCurrentPlaylist() == service().getPlaylist());
        assertEquals("Evening Tone|0:00/0:02|pause|1 Playing", shown());
        service().setPlaylist(new Playlist.Builder(host.app).build());
        // waits for the manager to load this list
        Intent load = Audio495506_PlaylistManager.createLoadIntent(host.app, "Audio495506_playlist.json");
        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(X + "TRACK_INDEX", 0)
                .putExtra(X + "PLAYLIST_ID", Audio495506.class.getName()).putExtra(X + "TITLE", "Night Tone")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        host.settle();
        // The title passed in TITLE becomes the now-playing text once the service has its list.
        assertEquals("Night Tone", service().getNowPlayingText());
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        Playlist p = new Playlist.Builder(null).build();
        p.items.addAll(Arrays.asList(AudioItem.empty(), AudioItem.empty(), AudioItem.empty()));
        // Starting from index -1 with repeat off: automatic steps reach 0, 1, 2 and then refuse at
        // the end, manual next wraps to 0, and previous wraps back to 2.
        assertEquals("0 1 2 2! 0 2", walk(p, "aaaamp"));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeat one keeps automatic advance on 2, while manual next still moves on to 0.
        assertEquals("2 0", walk(p, "am"));
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(-1);
        // Steps follow shuffleOrder 2, 0, 1: previous from nothing goes to its last entry 1,
        // automatic advance from there refuses, manual wraps to 2, then 0, 1, and previous walks
        // back 0, 2, 1.
        assertEquals("1 1! 2 0 1 0 2 1", walk(p, "pamaappp"));
        p.shuffleOrder.clear();
        walk(p, "m");
        // A cleared shuffle order is rebuilt for all three items on the next manual step.
        assertEquals(3, p.shuffleOrder.size());
        // An empty list cannot move and stays at -1.
        assertEquals("-1!", walk(new Playlist.Builder(null).build(), "m"));
    }

    /** a/m: next(AUTOMATIC/MANUAL), p: previous(); the index after each, "!" when false. */
    private static String walk(Playlist p, String steps) {
        String out = "";
        for (char c : steps.toCharArray()) {
            // Builds the walk notation: each step appends the new index, plus "!" when the move
            // returned false.
            boolean moved = c == 'p' ? p.previous() : p.next(c == 'a' ? Playlist.Advance.AUTOMATIC : Playlist.Advance.MANUAL);
            out += " " + p.getCurrentIndex() + (moved ? "" : "!");
        }
        return out.trim();
    }

    @Test
    public void timesAreFormatted() {
        // Negative times show 0:00, 605999 ms truncates to 10:05, and an hour or more adds an
        // hours field: 3723000 ms is 1:02:03.
        assertEquals("0:00 10:05 1:02:03", TimeFormatter.format(-5) + " " + TimeFormatter.format(605999) + " "
                + TimeFormatter.format(3723000));
    }
}
