package com.gallevo.sdk.core;

/**
 * Its only constant is GallevoSettings, with value 0.
 */
public enum DiagnosticType implements ValueEnum {
    GallevoSettings(0);
    
    public final int value;

    private DiagnosticType(int value) {
        // value is what getValue reports through ValueEnum.
        this.value = value;
    }

    @Override
    public int getValue() {
        return this.value;
    }
}
