/*
 * Value key made of a timestamp, optional data and an event type, where two keys are equal only
 * when all three fields match and hashes agree with that equality.
 */
package com.gallevo.sdk.core

class EventKey(@JvmField val timestamp: Long, @JvmField val data: String?, @JvmField val type: TripEventType) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EventKey

        if (timestamp != other.timestamp) return false
        if (data != other.data) return false
        return type == other.type
    }

    override fun hashCode(): Int {
        var result = timestamp.hashCode()
        // Kotlin's hashCode on a nullable String gives 0 for null, so a key with no data still
        // hashes without throwing.
        result = 31 * result + data.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }
}
