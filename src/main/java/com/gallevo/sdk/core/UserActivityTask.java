package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.receiver.UserActivityReceiver;

public class UserActivityTask implements StoppableTask {
    public final UserActivityReceiver receiver;
    public final Context context;
    public final UserActivityReceiver.TripCheckState callback;

    public UserActivityTask(UserActivityReceiver receiver, Context context, UserActivityReceiver.TripCheckState callback) {
        this.receiver = receiver;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        UserActivityReceiver.dispatchTripCheck(receiver, context, callback);
    }

    /**
     * Runs after the task so a trip service started without a set-up SDK or location tracker is
     * stopped.
     */
    @Override
    public void stop() {
        final Context context = this.context;
        final GallevoImpl gallevo = GallevoImpl.getInstance(context);
        // Stop the trip service if the SDK is not set up.
        final boolean ready = (gallevo != null) && (gallevo.getTripManager() != null);
        if (!ready) {
            GallevoUtil.stopTripService(context);
        }
    }
}
