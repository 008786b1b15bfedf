package com.gallevo.sdk;

/**
 * Defines confidence with which a crash was detected
 */
public enum GallevoAccidentConfidence {
    /**
     * High confidence that the crash really occurred.
     */
    HIGH(0),

    /**
     * Low confidence that a crash occurred.
     */
    LOW(1);


    /**
     * HIGH maps to 0 and LOW to 1, so a larger value means lower confidence, not higher.
     */
    GallevoAccidentConfidence(int confidence) {
        this.confidence = confidence;
    }

    public int getValue() {
        return confidence;
    }

    public final int confidence;
}
