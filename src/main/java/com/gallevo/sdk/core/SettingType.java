/*
 * Each constant carries an explicit int code from 0 to 7, read through value or getValue. The
 * codes happen to match the ordinals, but they are declared separately, so reordering or inserting
 * constants must keep each existing number.
 */
package com.gallevo.sdk.core;

/**
 * The settings problems the settings diagnostic records, by value.
 */
public enum SettingType implements ValueEnum {
    PowerSaverMode(0),
    BackgroundRestriction(1),
    LocationPermission(2),
    LocationSettings(3),
    WifiScanning(4),
    PlayServicesConnectionError(5),
    ActivityRecognitionPermission(6),
    OverlayPermission(7);

    public final int value;

    private SettingType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
