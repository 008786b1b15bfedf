/*
 * Coroutine exception handler, registered under the key given at construction, that turns any
 * uncaught coroutine failure in the uploader's scope into a debug log line through
 * FileUploader.log instead of rethrowing it.
 */
package com.gallevo.sdk.core;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class ExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public final FileUploader uploader;

    public ExceptionHandler(CoroutineContext.Key<?> key, FileUploader uploader) {
        super(key);
        this.uploader = uploader;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        this.uploader.log("exceptionHandler", "Error in FileUploaderTask: " + exception.getMessage());
    }
}
