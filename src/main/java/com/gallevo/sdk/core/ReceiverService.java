package com.gallevo.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

/**
 *
 * Base class for all broadcast receivers provided by the SDK.
 *
 * Received broadcasts are handled asynchronously and passed on
 * to the callback functions of the subclass.
 *
 */
public abstract class ReceiverService extends BroadcastReceiver {

    /**
     *
     * Handles an Intent passed to the receiver.
     *
     * @param context application context
     *
     * @param intent the new intent passed to the receiver
     */
    abstract public void handleIntent(
            final Context context,
            final Intent intent);

    /**
     *
     * Notifies that an Intent is available for processing.
     *
     * @param context application context
     *
     * @param intent the new intent passed to the receiver
     *
     * @param isSdkReady whether the SDK is ready
     */
    abstract public void onGallevoReceive(
            final Context context,
            final Intent intent,
            final boolean isSdkReady);

    /**
     *
     * Return a boolean representing whether the SDK is ready.
     *
     * @param context application context
     *
     * @return on the SDK looper, whether the SDK instance exists and has a location tracker;
     * elsewhere, whether the trip service is enabled.
     */
    public boolean isSdkReady(final Context context) {
        if (Looper.myLooper() == ZdHandlers.getLooper()) {
            final GallevoImpl sdk = GallevoImpl.getInstance(context);
            return sdk != null && sdk.getTripManager() != null;
        }
        return GallevoUtil.tripServiceEnabled;
    }

    /**
     * Flushes saved events and, when the instance exists but has no location tracker, stops
     * tracking. Returns at once when no instance exists.
     */
    public final void ensureSdkStarted(final Context context) {
        startSdk(context);
    }

    /**
     * What {@link #ensureSdkStarted} does, for callers that hold no receiver.
     */
    public static void startSdk(final Context context) {
        final GallevoImpl sdk = GallevoImpl.getInstance(context);
        if (sdk == null) {
            return;
        }
        // Flush any saved events
        sdk.getServiceStateMonitor().onPreferenceChanged(context);
        if (sdk.getTripManager() == null) {
            sdk.stopTracking();
        }
        GallevoUtil.maybeLogPowerSaveMode(context);
    }

    /**
     * Routes a broadcast. With a partial trip pending, the intent waits for the trip service;
     * otherwise setup is posted to the SDK handler and the subclass handles the intent at once on
     * the calling thread.
     */
    public final void dispatchReceive(
            final Context context,
            final Intent intent) {
        final Context appContext = context.getApplicationContext();
        // Do nothing if min requirements are not met
        if (!GallevoUtil.hasSupportedSchemaVersion(GallevoSharedPreferences.getInstance(appContext))) {
            return;
        }
        final GallevoSharedPreferences preferences = GallevoSharedPreferences.getInstance(context);
        if (preferences.isPartialTripExists()) {
            if (GallevoUtil.tripServiceEnabled) {
                // service is running, post a Runnable to handle current Intent
                ZdHandlers.post(appContext, new Runnable() {
                    @Override
                    public void run() {
                        processIntent(appContext, intent);
                    }
                });
            } else {
                // service is not running, attach Runnable to service start
                GallevoUtil.startTripService(appContext, 4);
                // Posted right after asking the service to start, so the intent is processed once
                // the SDK handler runs it, not lost while the service is down.
                ZdHandlers.post(context, new IntentDispatchTask(this, appContext, intent));
            }
        } else {
            ZdHandlers.post(context, new Runnable() {
                @Override
                public void run() {
                    // Initialize only when no instance exists yet, so a second broadcast does not
                    // initialize twice.
                    if (GallevoImpl.sInstance == null) {
                        GallevoUtil.initialize(context);
                    }
                    GallevoImpl.getInstance(context).getSettings().maybeExecuteCompleteSettingsCheck(context, null);

                    ensureSdkStarted(appContext);
                }
            });
            // Runs before the posted setup has run, so handleIntent must not assume settings were
            // refreshed.
            handleIntent(appContext, intent);
        }
    }

    /**
     * The order matters: initialize, refresh settings, fix partial trips, then start the SDK, so
     * onGallevoReceive sees a readiness value taken after all setup.
     */
    public final void processIntent(Context context, Intent intent) {
        if (GallevoImpl.sInstance == null) {
            GallevoUtil.initialize(context);
        }
        GallevoImpl.getInstance(context).getSettings().maybeExecuteCompleteSettingsCheck(context, null);

        PartialTripFixer.fix(context);
        ensureSdkStarted(context);
        onGallevoReceive(context, intent, isSdkReady(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive past onReceive; the pending result goes to the task,
        // which must finish it or the system may end the process.
        BroadcastReceiver.PendingResult toAsync = goAsync();
        Context appContext = context.getApplicationContext();
        // A zero delay still defers the work off onReceive, and the tag groups it with other
        // receiver work.
        GallevoUtil.postDelayedWithTag(appContext,
                new ReceiverTask(this, appContext, intent, toAsync),
                0L,
                BaseSetupReceiverHandlers.handler);
    }
}
