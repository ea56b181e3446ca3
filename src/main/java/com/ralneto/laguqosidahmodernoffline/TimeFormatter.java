/*
 * Formats playback positions as text.
 */
package com.ralneto.laguqosidahmodernoffline;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss" (0 and unknown times, which are negative, give "0:00").
 */
public class TimeFormatter {

    public static String format(int millis)
    {
        // Truncates to whole seconds and never wraps minutes: 61999 gives "1:01" and 3723000 gives
        // "62:03"; Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
