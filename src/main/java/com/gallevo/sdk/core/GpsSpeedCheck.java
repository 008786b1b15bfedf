/*
 * Feeds GPS fixes into a GpsMinuteWindow and latches a low-speed flag once the window's maximum
 * distance falls below 200 (10 times 20). Both methods synchronize on the instance.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

public class GpsSpeedCheck
{
    public final GpsMinuteWindow  filter;

    public boolean lowSpeed = false;

    public GpsSpeedCheck(long startTimestamp) {
        this.filter = new GpsMinuteWindow(startTimestamp, 10);
    }

    public synchronized boolean isLowSpeed() {
        return lowSpeed;
    }

    public synchronized void update(final GPS gps) {
        filter.addGps(gps);
        double maxDistance = filter.getMaxDistance();
        double minVelocity = 10.0;
        double maxDistAllowedBetweenMeasurements = minVelocity * 20.0;
        // Once set, lowSpeed stays true; a negative maximum distance never sets it.
        if (maxDistance >= 0 && maxDistance < maxDistAllowedBetweenMeasurements) {
            lowSpeed = true;
        }
    }
}
