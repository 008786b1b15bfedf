/*
 * Four native log levels, debug to error; the counter is nested because enum initializers cannot
 * read the enum's own static fields.
 */
package com.gallevo.sdk.core;

public enum NativeLogLevel {
    LOGLEVEL_DEBUG,
    LOGLEVEL_INFO,
    LOGLEVEL_WARN,
    LOGLEVEL_ERROR;

    // Numbered in declaration order, starting at 0.
    public final int sequence = SequenceCounter.count++;

    private static class SequenceCounter {
        public static int count;
    }
}
