/*
 * Three signal quality levels, each with a numeric value convertible back through fromValue.
 */
package com.gallevo.sdk.core;

public enum SignalQuality {
    NOT_AVAILABLE(0),
    LOW(1),
    HIGH(2);

    public final int value;

    SignalQuality(int i) {
        this.value = i;
    }

    public static SignalQuality fromValue(int i) {
        SignalQuality[] signalQualityArr = SignalQuality.class.getEnumConstants();
        // Fast path: values match declaration order, so fromValue(2) reads index 2 and returns
        // HIGH.
        if (i < signalQualityArr.length && i >= 0 && signalQualityArr[i].value == i) {
            return signalQualityArr[i];
        }
        // Fallback scan; values such as -1 or 3 match nothing and fall through to the exception.
        for (SignalQuality signalQuality : signalQualityArr) {
            if (signalQuality.value == i) {
                return signalQuality;
            }
        }
        throw new IllegalArgumentException("No enum " + String.valueOf(SignalQuality.class) + " with value " + i);
    }
}
