/*
 * Launches the app in Robolectric through AppHost and prints a plain-text picture of the track
 * screen: toolbar title, each laid-out row with its state, the now-playing title and elapsed/total
 * time. describe is also what PlaylistManagerTest uses to read the rows shown.
 */
package com.cydevia.lagudmasiv;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): launches the app in Robolectric as the launcher would and prints
 * what the track screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        AppHost host = new AppHost();
        AppCompatActivity activity = host.launch().get();
        System.out.println(describe(activity));
    }

    /**
     * Walks only the RecyclerView's attached children, numbering them from 1; e.g. a playing
     * second row prints "  2. Evening Tone  [Playing]".
     */
    static String describe(AppCompatActivity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Toolbar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View state = row.findViewById(R.id.track_state);
            out.append("  ").append(i + 1).append(". ").append(((TextView) row.findViewById(R.id.track_name)).getText());
            // Rows with no play state carry no content description and get no bracket.
            if (state.getContentDescription() != null) {
                out.append("  [").append(state.getContentDescription()).append(']');
            }
            out.append('\n');
        }
        out.append("Now playing: ").append(((TextView) activity.findViewById(R.id.track_title)).getText()).append('\n');
        out.append("Time: ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText());
        return out.toString();
    }
}
