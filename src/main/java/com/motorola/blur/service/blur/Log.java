/*
 * Static logging wrapper that drops verbose, debug, info and warn messages below one process-wide
 * threshold, while errors always pass through unfiltered.
 */
package com.motorola.blur.service.blur;

import android.content.Context;

/**
 * The service's log: android.util.Log filtered by the level that the CHECKIN_LOG_LEVEL setting
 * names (VERBOSE, DEBUG, INFO, WARN or ERROR; anything else keeps the current level).
 */
public final class Log {
    /**
     * Starts at INFO; volatile so a level set on one thread is seen by logging calls on other
     * threads.
     */
    private static volatile int sLevel = android.util.Log.INFO;

    private Log() {
    }

    /**
     * Kept for the service's start; the log itself needs no context.
     */
    public static void setContext(Context context) {
    }

    /**
     * A null or unrecognised name leaves the level unchanged, since equalsIgnoreCase returns false
     * for null; matching ignores case, so "debug" works.
     */
    public static void setLogLevel(String level) {
        if ("VERBOSE".equalsIgnoreCase(level)) {
            sLevel = android.util.Log.VERBOSE;
        } else if ("DEBUG".equalsIgnoreCase(level)) {
            sLevel = android.util.Log.DEBUG;
        } else if ("INFO".equalsIgnoreCase(level)) {
            sLevel = android.util.Log.INFO;
        } else if ("WARN".equalsIgnoreCase(level)) {
            sLevel = android.util.Log.WARN;
        } else if ("ERROR".equalsIgnoreCase(level)) {
            sLevel = android.util.Log.ERROR;
        }
    }

    /**
     * Android's level constants rise with severity, so with the threshold at INFO, DEBUG falls
     * below it and is filtered while WARN passes.
     */
    public static boolean isLoggable(int level) {
        return level >= sLevel;
    }

    public static void v(String tag, String msg) {
        if (isLoggable(android.util.Log.VERBOSE)) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (isLoggable(android.util.Log.DEBUG)) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (isLoggable(android.util.Log.INFO)) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (isLoggable(android.util.Log.WARN)) android.util.Log.w(tag, msg);
    }

    /**
     * Errors skip isLoggable and are always written, whatever the level is set to.
     */
    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
