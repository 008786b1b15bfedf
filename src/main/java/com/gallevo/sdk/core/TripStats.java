package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

/**
 * Running statistics for one candidate trip, used to judge whether it counts as a real trip.
 * startTime is -1 until it is set.
 */
public class TripStats {
    public boolean active;
    public double maxDisplacement;
    public GPS lastGps;
    public int validGpsCount;
    public Boolean cachedValidity;
    public long startTime;
    public long duration;

    public TripStats() {
        startTime = -1;
        cachedValidity = null;
        reset();
    }

    /**
     * A trip is rejected below 50 m of displacement. It is accepted once it has 5 or more valid
     * GPS points. Otherwise it needs more than 200 m, plus a bound on elapsed time.
     */
    public final boolean checkValid() {
        if (this.maxDisplacement < 50.0d) {
            SdkLogger.d("TripValidDetector", "checkValid", "Trip invalid: maxDisplacement: %f [%d - %d]", new Object[]{Double.valueOf(this.maxDisplacement), Long.valueOf(this.startTime), Long.valueOf(this.startTime + this.duration)});
            return false;
        } else if (this.validGpsCount >= 5) {
            SdkLogger.d("TripValidDetector", "checkValid", "Trip valid: validGPSCount: %d [%d - %d]", new Object[]{Integer.valueOf(this.validGpsCount), Long.valueOf(this.startTime), Long.valueOf(this.startTime + this.duration)});
            return true;
        } else if (this.maxDisplacement <= 200.0d) {
            SdkLogger.d("TripValidDetector", "checkValid", "Trip invalid: maxDisplacement: %f [%d - %d]", new Object[]{Double.valueOf(this.maxDisplacement), Long.valueOf(this.startTime), Long.valueOf(this.startTime + this.duration)});
            return false;
        } else {
            // Few valid GPS points: valid only if the elapsed seconds stay within the time expected for the displacement
            double expectedTime = (this.maxDisplacement * 35.6d) - 7000.0d;
            // Integer division drops the fractional second, so 1999 ms counts as 1 s.
            double elapsedTime = (double) (this.duration / 1000);
            SdkLogger.d("TripValidDetector", "checkValid", "Trip validity: expectedTime: %f elapsedTime: %f maxDisplacement: %f [%d - %d]", new Object[]{Double.valueOf(expectedTime), Double.valueOf(elapsedTime), Double.valueOf(this.maxDisplacement), Long.valueOf(this.startTime), Long.valueOf(this.startTime + this.duration)});
            return elapsedTime <= expectedTime;
        }
    }

    /**
     * Returns every field to its unstarted state, including a startTime of -1 and no cached
     * validity.
     */
    public final void reset() {
        this.validGpsCount = 0;
        this.lastGps = null;
        this.maxDisplacement = 0.0d;
        this.duration = 0;
        this.startTime = -1;
        this.active = false;
        this.cachedValidity = null;
    }
}
