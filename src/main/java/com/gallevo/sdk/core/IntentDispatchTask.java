/*
 * Stoppable task that, when run, passes its stored context and intent to the receiver's
 * processIntent. Stopping it does not cancel that work. Instead it stops the trip service, but
 * only when there is no SDK instance or the instance has no trip manager.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

public class IntentDispatchTask implements StoppableTask {
    public final ReceiverService receiver;
    public final Context context;
    public final Intent intent;

    public IntentDispatchTask(ReceiverService sdkBroadcastReceiver, Context context, Intent intent) {
        this.receiver = sdkBroadcastReceiver;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        this.receiver.processIntent(this.context, this.intent);
    }

    @Override
    public void stop() {
        GallevoImpl instance = GallevoImpl.getInstance(this.context);
        // With no instance or no trip manager, nothing else drives the trip service, so it is
        // stopped here.
        if (instance == null || instance.getTripManager() == null) {
            GallevoUtil.stopTripService(this.context);
        }
    }
}
