/*
 * Error sink whose handleError ignores every throwable unless a subclass overrides it.
 */
package com.gallevo.sdk.core;

public class ErrorReporter {
    public void handleError(Throwable th) {
    }
}
