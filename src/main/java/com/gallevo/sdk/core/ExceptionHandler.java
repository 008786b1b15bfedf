package com.gallevo.sdk.core;

import h.r.g_2;

import kotlinx.coroutines.CoroutineExceptionHandler;

/**
 * Coroutine exception handler that only logs the failure's message through the owning
 * FileUploader.
 */
public final class ExceptionHandler extends h.r.a implements CoroutineExceptionHandler {
    public final FileUploader uploader;

    public ExceptionHandler(g_2.c_2 key, FileUploader uploader) {
        super(key);
        this.uploader = uploader;
    }

    @Override
    public void handleException(g_2 context, Throwable exception) {
        this.uploader.log("exceptionHandler", "Error in FileUploaderTask: " + exception.getMessage());
    }
}
