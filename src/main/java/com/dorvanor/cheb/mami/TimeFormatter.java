/*
 * Turns a millisecond count into clock text, dropping partial seconds: 3,725,000 gives 1:02:05,
 * 65,999 gives 1:05, and -1 gives 0:00 because integer division rounds toward zero.
 */
package com.dorvanor.cheb.mami;

import java.util.Locale;

/**
 * Positions and durations are milliseconds: m:ss, and h:mm:ss from an hour on.
 */
final class TimeFormatter {
    static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
