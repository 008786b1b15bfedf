/*
 * Filters and routes SDK log calls. log drops any call with a missing tag, event type or format,
 * and writes error, warn and info messages to the Android log. It also queues any message at or
 * above minLevel as an SdkLogEntry through GallevoUtil.addEventAndMaybeFlush. setLogLevel changes
 * the shared static minLevel; the helper methods only fix the Android priority passed to log.
 */
package com.gallevo.sdk.core;

import android.util.Log;

public class SdkLogger {

    /**
     * Android priority threshold for queuing; Log constants rise from VERBOSE to ERROR, so a
     * higher value queues fewer messages.
     */
    public static int minLevel = Log.INFO;

    public static NativeLogLevel getLevel() {
        return NativeLogLevel.LOGLEVEL_INFO;
    }

    public static void setLogLevel(LogLevel level) {
        // Maps by ordinal position, so reordering LogLevel constants changes the threshold: 0
        // gives ERROR up to 4 giving VERBOSE, and any other position falls back to INFO.
        int ordinal = level.ordinal();
        if (ordinal == 0) {
            minLevel = Log.ERROR;
        } else if (ordinal == 1) {
            minLevel = Log.WARN;
        } else if (ordinal == 2) {
            minLevel = Log.INFO;
        } else if (ordinal == 3) {
            minLevel = Log.DEBUG;
        } else if (ordinal == 4) {
            minLevel = Log.VERBOSE;
        } else {
            minLevel = Log.INFO;
        }
    }

    public static void log(String LOG_TAG, String eventType, int level, String messageFormat,
                            Object... args) {
        // A null or empty tag, event type or format makes the call a silent no-op, neither printed
        // nor queued.
        if (LOG_TAG == null || LOG_TAG.length() == 0
                || eventType == null || eventType.length() == 0
                || messageFormat == null || messageFormat.length() == 0) {
            return;
        }
        // Formatting runs only when arguments are given, so a message containing % is passed
        // through literally without them; a format that needs more arguments than supplied throws,
        // while extra arguments are ignored.
        final String message = args.length > 0 ? String.format(messageFormat, args) : messageFormat;

        // Debug and verbose messages are not printed to the adb console.
        if (level == Log.ERROR) {
            Log.e(LOG_TAG, message);
        } else if (level == Log.WARN) {
            Log.w(LOG_TAG, message);
        } else if (level == Log.INFO) {
            Log.i(LOG_TAG, message);
        } else if (level != Log.DEBUG && level != Log.VERBOSE) {
            // Nonstandard priorities such as ASSERT are printed through println with their raw
            // value.
            Log.println(level, LOG_TAG, message);
        }

        // Add to events flush queue based on minLevel.
        if (level >= minLevel) {
            final LogSeverity severity;
            // ASSERT is queued as ERROR and any unrecognised priority as DEBUG.
            switch (level) {
                case Log.VERBOSE:
                    severity = LogSeverity.VERBOSE;
                    break;
                case Log.INFO:
                    severity = LogSeverity.INFO;
                    break;
                case Log.WARN:
                    severity = LogSeverity.WARN;
                    break;
                case Log.ASSERT:
                case Log.ERROR:
                    severity = LogSeverity.ERROR;
                    break;
                case Log.DEBUG:
                default:
                    severity = LogSeverity.DEBUG;
            }
            GallevoUtil.addEventAndMaybeFlush(severity,
                    new SdkLogEntry(message, LOG_TAG, eventType));
        }
    }

    /**
     * With the default INFO threshold a debug call is dropped entirely, since debug is never
     * printed and is queued only after setLogLevel lowers minLevel to DEBUG or VERBOSE.
     */
    public static void debug(String LOG_TAG, String eventType, String message, Object... args) {
        log(LOG_TAG, eventType, Log.DEBUG, message, args);
    }

    @SuppressWarnings("unused")
    public static void debugWithDefaultTag(String message, Object... args) {
        log("GallevoSDKDebug", "GallevoLogger", Log.DEBUG, message, args);
    }

    public static void error(String LOG_TAG, String eventType, String message, Object... args) {
        log(LOG_TAG, eventType, Log.ERROR, message, args);
    }

    /**
     * Fixed tag and event type let callers without a tag still pass the non-empty checks.
     */
    public static void error(String message, Object... args) {
        log("GallevoSDKError", "GallevoLogger", Log.ERROR, message, args);
    }

    public static void info(String LOG_TAG, String eventType, String message, Object... args) {
        log(LOG_TAG, eventType, Log.INFO, message, args);
    }

    public static void verbose(String LOG_TAG, String eventType, String message, Object... args) {
        log(LOG_TAG, eventType, Log.VERBOSE, message, args);
    }

    public static void warn(String LOG_TAG, String eventType, String message, Object... args) {
        log(LOG_TAG, eventType, Log.WARN, message, args);
    }
}
