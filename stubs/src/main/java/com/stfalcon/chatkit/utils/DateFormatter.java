/*
 * Stand-in for ChatKit's DateFormatter (com.stfalcon.chatkit), which no registry here serves:
 * formats a duration as HH:MM:SS.
 */
package com.stfalcon.chatkit.utils;

import java.util.Locale;

public class DateFormatter {

    public static String msecToTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
