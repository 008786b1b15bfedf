/*
 * Thrift struct that wraps a single driving event type, which may be null. A Builder collects the
 * value and build makes the struct immutable. ADAPTER writes the value as field 1 of a struct
 * named ZDREventTypeStruct and reads it back, skipping any field it does not know. equals and
 * hashCode depend only on the event type, so two structs with the same event, or both with none,
 * are equal.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class EventTypeStruct {
    /**
     * Shared adapter that callers use to serialize and parse this struct.
     */
    public static final Adapter<EventTypeStruct, Builder> ADAPTER = new EventTypeStructAdapter();
    /**
     * Null when the field was absent on the wire or was never set on the builder.
     */
    public final DrivingEvent eventType;

    /**
     * Mutable holder filled by read or by callers; build freezes its current value.
     */
    public static final class Builder implements StructBuilder<EventTypeStruct> {
        public DrivingEvent eventType;

        public EventTypeStruct build() {
            return new EventTypeStruct(this);
        }

        /**
         * Clears the event so the builder can be reused.
         */
        @Override
        public void reset() {
            this.eventType = null;
        }
    }

    private static final class EventTypeStructAdapter implements Adapter<EventTypeStruct, Builder> {
        private EventTypeStructAdapter() {
        }

        /**
         * Writes eventType as field 1 with type byte 8. read accepts it only under that same
         * id and type, so both must change together.
         */
        @Override
        public void write(Protocol protocol, EventTypeStruct object) throws IOException {
            EventTypeStruct eventTypeStruct = object;
            // The struct name is written only by the writer; read ignores it and matches fields by
            // id and type.
            protocol.writeStructBegin("ZDREventTypeStruct");
            // A null event writes no field at all, so read leaves it null.
            if (eventTypeStruct.eventType != null) {
                protocol.writeFieldBegin("eventType", 1, (byte) 8);
                protocol.writeI32(eventTypeStruct.eventType.value);
                protocol.writeFieldEnd();
            }
            // The stop marker is what makes the read loop return.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public EventTypeStruct read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }

        /**
         * Loops until a field has type byte 0, then returns the built struct. Any field other than
         * id 1 with type 8 is passed to ProtocolUtil.skip and leaves eventType unchanged. A repeated
         * field 1 overwrites the earlier value.
         */
        public EventTypeStruct read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                byte b = field.typeId;
                // Type byte 0 is the stop field, so the struct is finished and built from the
                // collected value.
                if (b == (byte) 0) {
                    protocol.readStructEnd();
                    return builder.build();
                } else if (field.fieldId != (short) 1 || b != (byte) 8) {
                    ProtocolUtil.skip(protocol, b);
                } else {
                    // The int on the wire is mapped back to a DrivingEvent constant.
                    builder.eventType = DrivingEvent.findByValue(protocol.readI32());
                }
                protocol.readFieldEnd();
            }
        }
    }

    /**
     * Copies the builder value with no check, so eventType may be null.
     */
    private EventTypeStruct(Builder builder) {
        this.eventType = builder.eventType;
    }

    /**
     * Equal when both event types are the same, including both null.
     */
    @Override
    public boolean equals(Object obj) {
        boolean z = false;
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof EventTypeStruct)) {
            return false;
        }
        EventTypeStruct eventTypeStruct = (EventTypeStruct) obj;
        if (this.eventType == eventTypeStruct.eventType || (this.eventType != null && this.eventType.equals(eventTypeStruct.eventType))) {
            z = true;
        }
        if (z) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The event's hash, or 0 when null, is XORed with 16777619 and multiplied by -2128831035,
        // so equal events give equal hashes.
        return (((this.eventType == null ? 0 : this.eventType.hashCode()) ^ 16777619) * -2128831035);
    }

    @Override
    public String toString() {
        // Uses the wire struct name, not the Java class name.
        return "ZDREventTypeStruct{eventType=" + this.eventType + "}";
    }
}
