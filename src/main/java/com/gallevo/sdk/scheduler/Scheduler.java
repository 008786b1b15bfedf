/*
 * Offers static entry points that start or stop a drive session through GallevoImpl. Each method
 * first initializes services with the given context and then passes on the application context, so
 * any context, such as an activity, may be supplied. The three start methods differ only in trip
 * source and period: a fixed internal source with Period1, or a caller-named source with Period2
 * or Period3.
 */
package com.gallevo.sdk.scheduler;

import android.content.Context;

import com.gallevo.sdk.ResultListener2;
import com.gallevo.sdk.core.TripPeriod;
import com.gallevo.sdk.core.GallevoImpl;

public final class Scheduler {

    public static void startInternal(Context context,
                                     ResultListener2 resultListener) {
        GallevoImpl.initializeServices(context);
        GallevoImpl.startDriveWithSession(context.getApplicationContext(), "com.gallevo.sdk.internal",
                TripPeriod.Period1, resultListener);
    }

    public static void startWithName(Context context, String tripSource,
                                     ResultListener2 resultListener) {
        GallevoImpl.initializeServices(context);
        GallevoImpl.startDriveWithSession(context.getApplicationContext(), tripSource, TripPeriod.Period2, resultListener);
    }

    public static void startWithNamePeriodic(Context context, String tripSource,
                                             ResultListener2 resultListener) {
        GallevoImpl.initializeServices(context);
        GallevoImpl.startDriveWithSession(context.getApplicationContext(), tripSource, TripPeriod.Period3, resultListener);
    }

    public static void stop(Context context,
                            ResultListener2 resultListener) {
        GallevoImpl.initializeServices(context);
        GallevoImpl.resetSdkCallback(context.getApplicationContext(), resultListener);
    }

}
