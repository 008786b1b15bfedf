/*
 * Coroutine scope for uploads: a SupervisorJob keeps one failed child from cancelling the others,
 * work runs on the IO dispatcher, and uncaught failures go to the given handler.
 */
package com.gallevo.sdk.core;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class UploadScope implements CoroutineScope {
    public final CoroutineContext coroutineContext;

    public UploadScope(CoroutineExceptionHandler handler) {
        this.coroutineContext = SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()).plus(handler);
    }

    @Override
    public CoroutineContext getCoroutineContext() {
        return this.coroutineContext;
    }
}
