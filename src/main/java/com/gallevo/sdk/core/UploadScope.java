package com.gallevo.sdk.core;

import h.r.g_2;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class UploadScope implements kotlinx.coroutines.l0 {
    public final g_2 coroutineContext;

    public UploadScope(CoroutineExceptionHandler handler) {
        // The context is built from a fresh job, a dispatcher and the given handler, so failures
        // reach that handler.
        this.coroutineContext = kotlinx.coroutines.r2.c(null, 1, null).plus(kotlinx.coroutines.a1.b()).plus(handler);
    }

    @Override
    public g_2 e() {
        return this.coroutineContext;
    }
}
