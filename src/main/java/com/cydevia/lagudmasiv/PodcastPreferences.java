package com.cydevia.lagudmasiv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the audio settings stored in the default shared preferences.
 */
public final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored PlayerType name under "player_type"; STREAM when nothing or an unknown name is
     * stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String name = prefs != null ? prefs.getString(KEY_PLAYER_TYPE, null) : null;
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException e) {
                // An unknown name falls back to the default below
            }
        }
        return PlayerType.STREAM;
    }
}
