/*
 * Holds one pressure reading with its timestamp as an uploadable data point with a fixed size
 * estimate. Equality and hashing add the pressure to the DataPoint base state.
 */
package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

public class Barometer extends DataPoint {

    public double pressure;

    public static final String LOG_TAG = "Barometer";

    public Barometer() {
        super();
    }

    public Barometer(double pressure, long timestamp) {
        this.pressure = pressure;
        // timestamp is inherited from DataPoint.
        this.timestamp = timestamp;
    }

    @Override
    public int uploadSizeBytes() {
        return 16;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        // Unlike AccidentSummary, this uses instanceof, so a subclass instance can equal a
        // Barometer.
        if (!(o instanceof Barometer)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        Barometer that = (Barometer) o;

        // Double.compare treats two NaN values as equal and tells 0.0 from -0.0, which matches the
        // bit-based hash below.
        return Double.compare(that.pressure, pressure) == 0;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        long temp = Double.doubleToLongBits(pressure);
        // The 64-bit pattern is folded into an int by XOR of its high and low halves.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
