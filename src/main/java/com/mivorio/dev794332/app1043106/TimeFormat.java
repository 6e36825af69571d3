/*
 * Formats milliseconds as m:ss below one hour and h:mm:ss from one hour on; negative input is
 * clamped to zero first.
 */
package com.mivorio.dev794332.app1043106;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as the controls show it: m:ss, or h:mm:ss from one hour
 * on. A negative time shows as 0:00.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int ms) {
        // Whole seconds are truncated; for example 3725000 ms gives 3725 s, so hours is 1, minutes
        // is 62 % 60 = 2, seconds is 5, which formats as "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        // Under an hour the minutes are not zero-padded; for example 180000 ms gives 180 s, which
        // is 3 minutes and 0 seconds, formatted as "3:00".
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
