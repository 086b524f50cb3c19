/*
 * Checks the app's first screen after a launcher start, and Glide's setup from the manifest. The
 * first test reads the toolbar title, list rows, playlist status and player labels. The second
 * reads Glide's private decode format by reflection.
 */
package com.cydevia.lagudmasiv;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensTheTrackScreenWithTheShippedTracksThroughThePlaylistManager() {
        AppHost host = new AppHost();
        Audio495506 activity = host.launch().get();

        assertEquals("Tracks", activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio495506_track_titles);
        // Every shipped track must be laid out at once, one row each, in array order.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.track_name)).getText().toString());
        }
        // Once launch has settled, the playlist manager must report the list as saved.
        assertEquals(PlaylistStatus.SAVED, Audio495506_PlaylistManager.getStatus(activity));
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
    }

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton on its first call using this application; decodeFormat is
        // private, so reflection reads it.
        Glide glide = Glide.get(new AppHost().app);
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    private static String text(Audio495506 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
