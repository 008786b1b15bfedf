package com.gallevo.sdk.core;

import java.io.IOException;

/**
 * Configuration object for debug Data Type.
 */
public final class DebugDataTypeUploadConfig {

    public static final d.j.a.a<DebugDataTypeUploadConfig, Builder> ADAPTER = new DebugDataTypeUploadConfigAdapter();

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
        // Equal when both fields are null or when the strings are equal.
        return (this.debugDataType == that.debugDataType || (this.debugDataType != null && this.debugDataType.equals(that.debugDataType)));
    }

    @Override
    public int hashCode() {
        // FNV-style mixing of the single field, kept consistent with equals.
        int hash = 16777619;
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

    private static final class DebugDataTypeUploadConfigAdapter implements d.j.a.a<DebugDataTypeUploadConfig, Builder> {
        /**
         * Reads fields until the stop marker (type 0). Field 1 is taken only with wire type 11;
         * anything else, including unknown ids, is skipped, so unknown fields are tolerated.
         */
        public DebugDataTypeUploadConfig read(d.j.a.c.f_2 protocol, Builder builder) throws IOException {
            protocol.k0();
            while (true) {
                d.j.a.c.b_2 field = protocol.i();
                if (field.b == 0) {
                    break;
                }
                switch (field.c) {
                    case 1:
                        if (field.b == 11) {
                            builder.debugDataType = protocol.h0();
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                        }
                        break;
                    default:
                        d.j.a.e.a.a(protocol, field.b);
                        break;
                }
                protocol.k();
            }
            protocol.n0();
            return builder.build();
        }

        @Override
        public void a(d.j.a.c.f_2 protocol,
                                   DebugDataTypeUploadConfig struct) throws IOException {
            protocol.E0("DebugDataTypeUploadConfig");
            // A null field is left out of the output; reading such output gives a null field
            // again.
            if (struct.debugDataType != null) {
                protocol.u0("debug_data_type", 1, (byte) 11);
                protocol.D0(struct.debugDataType);
                protocol.v0();
            }
            protocol.w0();
            protocol.F0();
        }

        @Override
        public DebugDataTypeUploadConfig b(d.j.a.c.f_2 protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    public static final class Builder {

        /**
         * The type of the debug data
         */
        public String debugDataType;

        public Builder() {
        }

        public DebugDataTypeUploadConfig build() {

            DebugDataTypeUploadConfig config = new DebugDataTypeUploadConfig(this);
            return config;
        }
    }
}
