/*
 * Moves the shared trip state machine to the END state whenever a broadcast arrives while its
 * started flag is set. Any other broadcast is ignored, and the intent's contents are never read.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;

public class EndTripReceiver extends BroadcastHandler {
    private final TripStateMachine driveContext;

    public EndTripReceiver(TripStateMachine _driveContext) {
        this.driveContext = _driveContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (this.driveContext.started) {
            this.driveContext.transitionTo(UserState.END);
        }
    }
}
