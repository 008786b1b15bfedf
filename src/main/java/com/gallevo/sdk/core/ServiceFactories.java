/*
 * Supplies the SDK's sensor and location managers through a replaceable static factory. Callers
 * ask ServiceFactories.factory for each manager; by default DefaultServiceFactory builds each one
 * from the given Context and, where the method takes one, the DataStore. Assigning another
 * ServiceFactory subclass to the field changes what every later create call returns.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.google.android.gms.location.LocationRequest;

public class ServiceFactories {
    /**
     * Shared factory instance.
     */
    public static ServiceFactory factory = new DefaultServiceFactory();

    /**
     * Default implementation; each call constructs a new manager and nothing is cached between
     * calls.
     */
    private static class DefaultServiceFactory extends ServiceFactory {
        @Override
        public NoPowerLocationUpdateManager createNoPowerLocationUpdateManager(Context context) {
            return new NoPowerLocationUpdateManager(context);
        }

        @Override
        public UserActivityManager createUserActivityManager(Context context) {
            return new UserActivityManager(context);
        }

        @Override
        public RawMotionManager createRawMotionManager(Context context, RawMotionManager.Host host) {
            return new RawMotionManager(context, host);
        }

        @Override
        public MotionManager createMotionManager(Context context, DataStore dataStore) {
            // Motion data flows to the data store through a MotionDataListener, using
            // Defaults.accelerometerFrequency.
            return new MotionManager(context, new MotionDataListener(dataStore), Defaults.accelerometerFrequency);
        }

        @Override
        public LocationUpdateManager createLocationUpdates(Context context, DataStore dataStore, LocationRequest locationRequest) {
            // The primary path builds the high-frequency variant; the fallback below builds the
            // standard one from the same request.
            return LocationUpdateManager.createHighFreq(context, dataStore, locationRequest);
        }

        @Override
        public LocationUpdateManager createLocationUpdatesFallback(Context context, DataStore dataStore, LocationRequest locationRequest) {
            return LocationUpdateManager.createStandard(context, dataStore, locationRequest);
        }
    }

    /**
     * Contract for every manager the SDK creates; each method receives the Context and, for the
     * motion and location managers, the DataStore they are built with.
     */
    public static abstract class ServiceFactory {
        public abstract NoPowerLocationUpdateManager createNoPowerLocationUpdateManager(Context context);

        public abstract UserActivityManager createUserActivityManager(Context context);

        public abstract RawMotionManager createRawMotionManager(Context context, RawMotionManager.Host host);

        public abstract MotionManager createMotionManager(Context context, DataStore dataStore);

        public abstract LocationUpdateManager createLocationUpdates(Context context, DataStore dataStore, LocationRequest locationRequest);

        public abstract LocationUpdateManager createLocationUpdatesFallback(Context context, DataStore dataStore, LocationRequest locationRequest);
    }
}
