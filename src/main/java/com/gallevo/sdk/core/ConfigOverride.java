package com.gallevo.sdk.core;

/**
 * Retention override for one data type. Every field may be null. A null field is not written, and
 * an absent field stays null when read, so "absent" and "unset" look the same.
 */
public final class ConfigOverride {
    public static final d.j.a.a<ConfigOverride, Builder> ADAPTER = new DataTypeCleanupConfigAdapter();
    public final DataType dataType;
    public final Short maxNonTripRetentionDays;
    public final Short maxTripDataRetentionHours;

    public static final class Builder {
        public DataType dataType;
        public Short maxNonTripRetentionDays;
        public Short maxTripDataRetentionHours;

        public ConfigOverride build() {
            return new ConfigOverride(this);
        }
    }

    private static final class DataTypeCleanupConfigAdapter implements d.j.a.a {
        private DataTypeCleanupConfigAdapter() {
        }

        /**
         * Writes under the struct name DataTypeCleanupConfig. Each field uses a fixed id (1, 2, 3)
         * and type byte, and decodeInto accepts only those same pairs, so both sides must change
         * together.
         */
        @Override
        public void a(d.j.a.c.f_2 protocol, Object object) {
            ConfigOverride configOverride = (ConfigOverride) object;
            protocol.E0("DataTypeCleanupConfig");
            if (configOverride.dataType != null) {
                protocol.u0("data_type", 1, (byte) 8);
                protocol.y0(configOverride.dataType.value);
                protocol.v0();
            }
            if (configOverride.maxNonTripRetentionDays != null) {
                protocol.u0("max_non_trip_retention_days", 2, (byte) 6);
                protocol.x0(configOverride.maxNonTripRetentionDays.shortValue());
                protocol.v0();
            }
            if (configOverride.maxTripDataRetentionHours != null) {
                protocol.u0("max_trip_data_retention_hours", 3, (byte) 6);
                protocol.x0(configOverride.maxTripDataRetentionHours.shortValue());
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
         * Reads fields until one has type byte 0. A field is kept only when both its id and its
         * type byte match what the writer uses. Any other pair goes to d.j.a.e.a.a and leaves the
         * builder unchanged. A repeated field overwrites the earlier value.
         */
        public ConfigOverride decodeInto(d.j.a.c.f_2 protocol, Builder builder) {
            protocol.k0();
            while (true) {
                d.j.a.c.b_2 field = protocol.i();
                byte b = field.b;
                if (b == (byte) 0) {
                    break;
                }
                short s = field.c;
                if (s != (short) 1) {
                    if (s != (short) 2) {
                        if (s != (short) 3 || b != (byte) 6) {
                            d.j.a.e.a.a(protocol, b);
                        } else {
                            builder.maxTripDataRetentionHours = Short.valueOf(protocol.C());
                        }
                    } else if (b == (byte) 6) {
                        builder.maxNonTripRetentionDays = Short.valueOf(protocol.C());
                    } else {
                        d.j.a.e.a.a(protocol, b);
                    }
                } else if (b == (byte) 8) {
                    builder.dataType = DataType.findByValue(protocol.E());
                } else {
                    d.j.a.e.a.a(protocol, b);
                }
                protocol.k();
            }
            protocol.n0();
            return builder.build();
        }
    }

    private ConfigOverride(Builder builder) {
        this.dataType = builder.dataType;
        this.maxNonTripRetentionDays = builder.maxNonTripRetentionDays;
        this.maxTripDataRetentionHours = builder.maxTripDataRetentionHours;
    }

    /**
     * Equal when each of the three fields is either null on both sides or equal.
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
        if (!(obj instanceof ConfigOverride)) {
            return false;
        }
        ConfigOverride configOverride = (ConfigOverride) obj;
        if (this.dataType == configOverride.dataType || (this.dataType != null && this.dataType.equals(configOverride.dataType))) {
            z = (this.maxNonTripRetentionDays == configOverride.maxNonTripRetentionDays || (this.maxNonTripRetentionDays != null && this.maxNonTripRetentionDays.equals(configOverride.maxNonTripRetentionDays))) && (this.maxTripDataRetentionHours == configOverride.maxTripDataRetentionHours || (this.maxTripDataRetentionHours != null && this.maxTripDataRetentionHours.equals(configOverride.maxTripDataRetentionHours)));
        }
        if (z) {
            return true;
        }
        return false;
    }

    /**
     * Hashes the same three fields as equals, in the order dataType, maxNonTripRetentionDays,
     * maxTripDataRetentionHours, so equal objects hash alike. A null field counts as 0, and the
     * multiplications wrap around in int arithmetic.
     */
    @Override
    public int hashCode() {
        int i;
        int i2 = 0;
        int hashCode = ((((this.dataType == null ? 0 : this.dataType.hashCode()) ^ 16777619) * -2128831035) ^ (this.maxNonTripRetentionDays == null ? 0 : this.maxNonTripRetentionDays.hashCode())) * -2128831035;
        if (this.maxTripDataRetentionHours != null) {
            i2 = this.maxTripDataRetentionHours.hashCode();
        }
        i = i2 ^ hashCode;
        return (i * -2128831035);
    }

    @Override
    public String toString() {
        return "DataTypeCleanupConfig{data_type=" + this.dataType + ", max_non_trip_retention_days=" + this.maxNonTripRetentionDays + ", max_trip_data_retention_hours=" + this.maxTripDataRetentionHours + "}";
    }
}
