/*
 * Names three trip periods, Period1 through Period3, with no attached data.
 */
package com.gallevo.sdk;

public enum TripPeriod{
    Period1,
    Period2,
    Period3
}
