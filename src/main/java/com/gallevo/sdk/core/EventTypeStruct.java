package com.gallevo.sdk.core;

/**
 * Wraps a single DrivingEvent. When eventType is null, no field is written and reading it back
 * gives null again.
 */
public final class EventTypeStruct {
    public static final d.j.a.a<EventTypeStruct, Builder> ADAPTER = new EventTypeStructAdapter();
    public final DrivingEvent eventType;

    public static final class Builder {
        public DrivingEvent eventType;

        public EventTypeStruct build() {
            return new EventTypeStruct(this);
        }
    }

    private static final class EventTypeStructAdapter implements d.j.a.a {
        private EventTypeStructAdapter() {
        }

        /**
         * Writes eventType as field 1 with type byte 8. decodeInto accepts it only under that same
         * id and type, so both must change together.
         */
        @Override
        public void a(d.j.a.c.f_2 protocol, Object object) {
            EventTypeStruct eventTypeStruct = (EventTypeStruct) object;
            protocol.E0("ZDREventTypeStruct");
            if (eventTypeStruct.eventType != null) {
                protocol.u0("eventType", 1, (byte) 8);
                protocol.y0(eventTypeStruct.eventType.value);
                protocol.v0();
            }
            protocol.w0();
            protocol.F0();
        }

        @Override
        public Object b(d.j.a.c.f_2 protocol) {
            return decodeInto(protocol, new Builder());
        }

        /**
         * Loops until a field has type byte 0, then returns the built struct. Any field other than
         * id 1 with type 8 is passed to d.j.a.e.a.a and leaves eventType unchanged. A repeated
         * field 1 overwrites the earlier value.
         */
        public EventTypeStruct decodeInto(d.j.a.c.f_2 protocol, Builder builder) {
            protocol.k0();
            while (true) {
                d.j.a.c.b_2 field = protocol.i();
                byte b = field.b;
                if (b == (byte) 0) {
                    protocol.n0();
                    return builder.build();
                } else if (field.c != (short) 1 || b != (byte) 8) {
                    d.j.a.e.a.a(protocol, b);
                } else {
                    builder.eventType = DrivingEvent.findByValue(protocol.E());
                }
                protocol.k();
            }
        }
    }

    private EventTypeStruct(Builder builder) {
        this.eventType = builder.eventType;
    }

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

    /**
     * Uses the same single field as equals, so equal structs hash alike. A null eventType counts
     * as 0.
     */
    @Override
    public int hashCode() {
        return (((this.eventType == null ? 0 : this.eventType.hashCode()) ^ 16777619) * -2128831035);
    }

    @Override
    public String toString() {
        return "ZDREventTypeStruct{eventType=" + this.eventType + "}";
    }
}
