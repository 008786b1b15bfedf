package com.gallevo.sdk.core;

import com.gallevo.sdk.Result;

public final class DeferredTaskRunnable implements Runnable {
    public final FileUploader scheduler;
    public final Result request;

    /**
     * Run later on whichever thread picks it up, and hands the stored result to the uploader's
     * result handler.
     */
    public DeferredTaskRunnable(FileUploader FileUploader, Result Result) {
        this.scheduler = FileUploader;
        this.request = Result;
    }

    @Override
    public final void run() {
        this.scheduler.resultListener.onResult(this.request);
    }
}
