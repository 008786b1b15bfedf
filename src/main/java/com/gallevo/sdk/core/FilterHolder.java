package com.gallevo.sdk.core;

import com.gallevo.sdk.DriveSegment;

/**
 * Holder for a DriveSegment.
 */
public class FilterHolder
{
    /**
     * May be null until it is assigned.
     */
    public DriveSegment filter;
}
