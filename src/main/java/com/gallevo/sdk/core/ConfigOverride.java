/*
 * Immutable Thrift struct that pairs a data type with two optional short retention limits, one in
 * days for data outside trips and one in hours for trip data. Values are filled on a Builder and
 * frozen by build, and ADAPTER turns a struct into protocol calls and back. Every field may be
 * null; a null field is left off the wire and reads back as null. equals, hashCode and toString
 * cover all three fields.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class ConfigOverride {
    /**
     * Shared adapter that callers use to serialize and parse this struct.
     */
    public static final Adapter<ConfigOverride, Builder> ADAPTER = new DataTypeCleanupConfigAdapter();
    public final DataType dataType;
    public final Short maxNonTripRetentionDays;
    public final Short maxTripDataRetentionHours;

    /**
     * Mutable holder that read fills field by field; build copies the current values into a new
     * struct.
     */
    public static final class Builder implements StructBuilder<ConfigOverride> {
        public DataType dataType;
        public Short maxNonTripRetentionDays;
        public Short maxTripDataRetentionHours;

        public ConfigOverride build() {
            return new ConfigOverride(this);
        }

        /**
         * Clears all three fields so the builder can be reused for another struct.
         */
        @Override
        public void reset() {
            this.dataType = null;
            this.maxNonTripRetentionDays = null;
            this.maxTripDataRetentionHours = null;
        }
    }

    private static final class DataTypeCleanupConfigAdapter implements Adapter<ConfigOverride, Builder> {
        private DataTypeCleanupConfigAdapter() {
        }

        /**
         * Writes under the struct name DataTypeCleanupConfig. Each field uses a fixed id (1, 2, 3)
         * and type byte, and read accepts only those same pairs, so both sides must change
         * together.
         */
        @Override
        public void write(Protocol protocol, ConfigOverride object) throws IOException {
            ConfigOverride configOverride = object;
            protocol.writeStructBegin("DataTypeCleanupConfig");
            // A null field writes nothing, so the reader leaves that builder field null.
            if (configOverride.dataType != null) {
                protocol.writeFieldBegin("data_type", 1, (byte) 8);
                protocol.writeI32(configOverride.dataType.value);
                protocol.writeFieldEnd();
            }
            if (configOverride.maxNonTripRetentionDays != null) {
                protocol.writeFieldBegin("max_non_trip_retention_days", 2, (byte) 6);
                protocol.writeI16(configOverride.maxNonTripRetentionDays.shortValue());
                protocol.writeFieldEnd();
            }
            if (configOverride.maxTripDataRetentionHours != null) {
                protocol.writeFieldBegin("max_trip_data_retention_hours", 3, (byte) 6);
                protocol.writeI16(configOverride.maxTripDataRetentionHours.shortValue());
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the read loop; without it, read would keep reading
            // fields.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public ConfigOverride read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }

        /**
         * Reads fields until one has type byte 0. A field is kept only when both its id and its
         * type byte match what the writer uses. Any other pair goes to ProtocolUtil.skip and leaves the
         * builder unchanged. A repeated field overwrites the earlier value.
         */
        public ConfigOverride read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                byte b = field.typeId;
                // Type byte 0 marks the stop field, so the loop ends and the struct is built from
                // what was collected.
                if (b == (byte) 0) {
                    break;
                }
                short s = field.fieldId;
                if (s != (short) 1) {
                    if (s != (short) 2) {
                        if (s != (short) 3 || b != (byte) 6) {
                            ProtocolUtil.skip(protocol, b);
                        } else {
                            builder.maxTripDataRetentionHours = Short.valueOf(protocol.readI16());
                        }
                    } else if (b == (byte) 6) {
                        builder.maxNonTripRetentionDays = Short.valueOf(protocol.readI16());
                    } else {
                        ProtocolUtil.skip(protocol, b);
                    }
                } else if (b == (byte) 8) {
                    // Field 1 holds the enum's int value, mapped back to a DataType constant.
                    builder.dataType = DataType.findByValue(protocol.readI32());
                } else {
                    ProtocolUtil.skip(protocol, b);
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }
    }

    /**
     * Copies the builder's values as they are, with no checks, so any field may be null.
     */
    private ConfigOverride(Builder builder) {
        this.dataType = builder.dataType;
        this.maxNonTripRetentionDays = builder.maxNonTripRetentionDays;
        this.maxTripDataRetentionHours = builder.maxTripDataRetentionHours;
    }

    /**
     * Compares all three fields in turn; two nulls count as equal, and a null never equals a
     * value.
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

    @Override
    public int hashCode() {
        int i;
        int i2 = 0;
        // Each field's hash, or 0 when null, is XORed in and then multiplied by -2128831035, in
        // the order dataType, maxNonTripRetentionDays, maxTripDataRetentionHours. Because the
        // fields are mixed in order, equal values in swapped fields give different hashes.
        int hashCode = ((((this.dataType == null ? 0 : this.dataType.hashCode()) ^ 16777619) * -2128831035) ^ (this.maxNonTripRetentionDays == null ? 0 : this.maxNonTripRetentionDays.hashCode())) * -2128831035;
        if (this.maxTripDataRetentionHours != null) {
            i2 = this.maxTripDataRetentionHours.hashCode();
        }
        i = i2 ^ hashCode;
        return (i * -2128831035);
    }

    @Override
    public String toString() {
        // Uses the wire struct name and field names, not the Java names.
        return "DataTypeCleanupConfig{data_type=" + this.dataType + ", max_non_trip_retention_days=" + this.maxNonTripRetentionDays + ", max_trip_data_retention_hours=" + this.maxTripDataRetentionHours + "}";
    }
}
