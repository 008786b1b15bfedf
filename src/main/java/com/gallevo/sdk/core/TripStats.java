/*
 * Holds one trip's measurements: the largest distance, the count kept in fastFixCount, and the
 * start and elapsed time. evaluate decides from these whether the trip is valid. release clears
 * every field back to its start state, and the constructor calls it, so one instance can be reused
 * across trips.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

public class TripStats {
    public boolean finished;
    public double maxDistance;
    public GPS firstGps;
    public int fastFixCount;
    public Boolean result;
    public long startTimestamp;
    public long elapsedMillis;

    public TripStats() {
        startTimestamp = -1;
        result = null;
        release();
    }

    /**
     * The rules are checked in order. A distance under 50 is invalid. Otherwise, a fastFixCount of
     * 5 or more is valid. Otherwise, a distance up to 200 is invalid. Beyond 200, the elapsed-time
     * test below decides.
     */
    public final boolean evaluate() {
        if (this.maxDistance < 50.0d) {
            SdkLogger.debug("TripValidDetector", "checkValid", "Trip invalid: maxDistance: %f [%d - %d]", new Object[]{Double.valueOf(this.maxDistance), Long.valueOf(this.startTimestamp), Long.valueOf(this.startTimestamp + this.elapsedMillis)});
            return false;
        } else if (this.fastFixCount >= 5) {
            SdkLogger.debug("TripValidDetector", "checkValid", "Trip valid: validGPSCount: %d [%d - %d]", new Object[]{Integer.valueOf(this.fastFixCount), Long.valueOf(this.startTimestamp), Long.valueOf(this.startTimestamp + this.elapsedMillis)});
            return true;
        } else if (this.maxDistance <= 200.0d) {
            SdkLogger.debug("TripValidDetector", "checkValid", "Trip invalid: maxDistance: %f [%d - %d]", new Object[]{Double.valueOf(this.maxDistance), Long.valueOf(this.startTimestamp), Long.valueOf(this.startTimestamp + this.elapsedMillis)});
            return false;
        } else {
            // Few valid GPS points: valid only if the elapsed seconds stay within the time expected for the displacement
            double expectedTime = (this.maxDistance * 35.6d) - 7000.0d;
            // This is long division, so the seconds are truncated before the comparison. For
            // example, maxDistance 300 gives 300*35.6-7000 = 3680, and 3,680,999 ms truncates to
            // 3680 s, which is still valid.
            double elapsedTime = (double) (this.elapsedMillis / 1000);
            SdkLogger.debug("TripValidDetector", "checkValid", "Trip validity: expectedTime: %f elapsedTime: %f maxDistance: %f [%d - %d]", new Object[]{Double.valueOf(expectedTime), Double.valueOf(elapsedTime), Double.valueOf(this.maxDistance), Long.valueOf(this.startTimestamp), Long.valueOf(this.startTimestamp + this.elapsedMillis)});
            return elapsedTime <= expectedTime;
        }
    }

    public final void release() {
        this.fastFixCount = 0;
        this.firstGps = null;
        this.maxDistance = 0.0d;
        this.elapsedMillis = 0;
        this.startTimestamp = -1;
        this.finished = false;
        this.result = null;
    }
}
