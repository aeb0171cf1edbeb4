/*
 * Reads one setting, the player type, from a private preferences file named after this class.
 */
package com.evretec.percussion.sounds;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the app's stored player settings.
 */
public class PodcastPreferences {

    private static final String PREFERENCES_NAME = "com.evretec.percussion.sounds.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    /**
     * The player type stored under PLAYER_TYPE as a PlayerType name, or STREAM when none is
     * stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String name = preferences.getString(KEY_PLAYER_TYPE, null);
        // valueOf() throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return (name != null) ? PlayerType.valueOf(name) : PlayerType.STREAM;
    }
}
