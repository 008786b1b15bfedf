/*
 * Immutable, serializable rectangle given by its minimum and maximum X and Y; the constructor
 * doesn't check that each minimum lies below its maximum.
 */
package com.gallevo.sdk.core;

import java.io.Serializable;

public final class Bounds implements Serializable {
    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;

    public static final double MIN_NORMAL = Double.MIN_NORMAL;

    public Bounds(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public double getMaxY() {
        return maxY;
    }
}
