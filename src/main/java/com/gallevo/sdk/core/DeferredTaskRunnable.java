/*
 * When run, hands the stored Result to the uploader's resultListener, so delivering the result can
 * be queued and run later.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.Result;

public final class DeferredTaskRunnable implements Runnable {
    public final FileUploader uploader;
    public final Result result;

    public DeferredTaskRunnable(FileUploader uploader, Result result) {
        this.uploader = uploader;
        this.result = result;
    }

    @Override
    public final void run() {
        this.uploader.resultListener.onResult(this.result);
    }
}
