/*
 * Turns milliseconds into a clock-style label, showing hours only when there is at least one.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

import java.util.Locale;

/**
 * Formats a play position or a duration for the time labels.
 */
public class TimeFormat {

    /**
     * "m:ss", or "h:mm:ss" from an hour on; 0 gives "0:00" and a negative time counts as 0.
     */
    public static String format(int millis) {
        // Integer division drops the leftover milliseconds: 3725999 ms gives 3725 s, which is 1 h,
        // 2 min and 5 s, so "1:02:05"; 65000 ms gives "1:05".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
