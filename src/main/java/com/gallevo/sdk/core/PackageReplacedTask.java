package com.gallevo.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.gallevo.sdk.receiver.GallevoPackageReplacedReceiver;

/**
 * Runs the package-replaced handling of {@link GallevoPackageReplacedReceiver} and finishes
 * the pending broadcast when done.
 */
public class PackageReplacedTask implements StoppableTask {
    public final Context context;
    public final BroadcastReceiver.PendingResult result;
    public final GallevoPackageReplacedReceiver receiver;

    public PackageReplacedTask(GallevoPackageReplacedReceiver receiver, Context context,
                        BroadcastReceiver.PendingResult result) {
        this.receiver = receiver;
        this.context = context;
        this.result = result;
    }

    /**
     * Called on a worker thread. stop must still finish the pending result, or the broadcast
     * stays pending.
     */
    @Override public void run() {
        receiver.checkSdkConfig(context);
    }

    @Override public void stop() {
        result.finish();
    }
}
