/*
 * Turns a player position in milliseconds into m:ss text, dropping fractions of a second: 59999
 * gives "0:59" and 3600000 gives "60:00", because minutes are never carried into hours.
 */
package com.evretec.percussion.sounds;

import java.util.Locale;

/**
 * Formats playback positions for display.
 */
public class TimeUtils {

    /**
     * Formats a position in ms as minutes and two-digit seconds, e.g. 83000 as "1:23". A negative
     * position, which the player reports when nothing is prepared, gives "0:00".
     */
    public static String formatPosition(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
