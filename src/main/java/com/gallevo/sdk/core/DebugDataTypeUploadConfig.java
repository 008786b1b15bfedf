/*
 * Holds one optional debug data type string as an immutable Thrift struct: a Builder collects the
 * value, build copies it into the final field, and ADAPTER reads and writes the struct through a
 * Thrifty Protocol with the string as field id 1. equals, hashCode and toString all compare or
 * show only that one field, and treat null as a legal value.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Configuration object for debug Data Type.
 */
public final class DebugDataTypeUploadConfig {

    public static final Adapter<DebugDataTypeUploadConfig, Builder> ADAPTER = new DebugDataTypeUploadConfigAdapter();

    /**
     * The type of the debug data
     */
    public final String debugDataType;

    private DebugDataTypeUploadConfig(Builder builder) {
        this.debugDataType = builder.debugDataType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (!(o instanceof DebugDataTypeUploadConfig)) return false;
        DebugDataTypeUploadConfig that = (DebugDataTypeUploadConfig) o;
        // Null-safe: two nulls are equal, and a null never equals a set string.
        return (this.debugDataType == that.debugDataType || (this.debugDataType != null && this.debugDataType.equals(that.debugDataType)));
    }

    @Override
    public int hashCode() {
        int hash = 16777619;
        // A null field adds 0, so hash becomes 16777619 times -2128831035 wrapped to int; a set
        // field XORs its String hash in first.
        hash ^= this.debugDataType == null ? 0 : this.debugDataType.hashCode();
        hash *= -2128831035;
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder builder = MessageUtil.newStringBuilder("DebugDataTypeUploadConfig{");
        builder.append("debug_data_type=").append(this.debugDataType);
        builder.append("}");
        return builder.toString();
    }

    private static final class DebugDataTypeUploadConfigAdapter implements Adapter<DebugDataTypeUploadConfig, Builder> {
        /**
         * The passed builder is not reset, so if field 1 is absent any value it already held ends
         * up in the result.
         */
        public DebugDataTypeUploadConfig read(Protocol protocol, Builder builder) throws IOException {
            protocol.readStructBegin();
            // Reads fields until the stop marker, whose type id is 0; field 1 is taken only when
            // its type id is 11, the Thrift string type, and anything else is skipped so unknown
            // or mistyped fields do not break decoding.
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == 0) {
                    break;
                }
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == 11) {
                            builder.debugDataType = protocol.readString();
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            return builder.build();
        }

        @Override
        public void write(Protocol protocol,
                                   DebugDataTypeUploadConfig struct) throws IOException {
            protocol.writeStructBegin("DebugDataTypeUploadConfig");
            // A null value is left out of the output entirely, so reading it back yields null
            // again.
            if (struct.debugDataType != null) {
                protocol.writeFieldBegin("debug_data_type", 1, (byte) 11);
                protocol.writeString(struct.debugDataType);
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public DebugDataTypeUploadConfig read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    public static final class Builder implements StructBuilder<DebugDataTypeUploadConfig> {

        /**
         * The type of the debug data
         */
        public String debugDataType;

        public Builder() {
        }

        /**
         * No validation: a builder whose value is null still builds.
         */
        public DebugDataTypeUploadConfig build() {

            DebugDataTypeUploadConfig config = new DebugDataTypeUploadConfig(this);
            return config;
        }

        @Override
        public void reset() {
            this.debugDataType = null;
        }
    }
}
