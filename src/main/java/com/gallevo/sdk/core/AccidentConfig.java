/*
 * Describes two optional flags as a Thrift struct. AccidentConfigBuilder builds it, and ADAPTER
 * encodes and decodes it over a Thrifty Protocol. Decoding fills a builder field by field and then
 * calls build, which copies the builder's values into the final public fields. Encoding writes
 * only non-null flags, so a null flag is left out. A flag missing from the input keeps the
 * builder's default of TRUE. equals and hashCode compare field values and treat null as a value of
 * its own.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class AccidentConfig {


    /**
     * Null means write leaves the field out, but a fresh builder supplies TRUE, so null only
     * appears when a caller sets it on the builder.
     */
    public final Boolean saveNearAccident;

    public final Boolean uploadRawDataOnHighImpulseNearAccident;

    /**
     * Private, so instances come from AccidentConfigBuilder.build, which the adapter's read also
     * uses.
     */
    private AccidentConfig(final AccidentConfigBuilder builder) {
        this.saveNearAccident = AccidentConfigBuilder.getSaveNearAccident(builder);
        this.uploadRawDataOnHighImpulseNearAccident = AccidentConfigBuilder.getUploadRawDataOnHighImpulseNearAccident(builder);
    }



    /**
     * Shared codec instance; the adapter class has no fields, so one instance serves every call.
     */
    public static final Adapter<AccidentConfig, AccidentConfigBuilder> ADAPTER = new AccidentConfigAdapter();

    private static final class AccidentConfigAdapter implements Adapter<AccidentConfig, AccidentConfigBuilder> {
        public AccidentConfigAdapter() {
        }

        /**
         * Field ids 1 and 2 with Thrift type 2 (bool) must match the ids and type that read checks
         * for. MessageUtil.writeBoolean also closes each field, so this method never calls
         * writeFieldEnd itself. The stop marker then ends the struct.
         */
        public void write(Protocol protocol, AccidentConfig struct) throws IOException {
            protocol.writeStructBegin("AccidentConfig");
            if (struct.saveNearAccident != null) {
                protocol.writeFieldBegin("save_near_accident", (short) 1, (byte) 2);
                MessageUtil.writeBoolean(struct.saveNearAccident, protocol);
            }
            if (struct.uploadRawDataOnHighImpulseNearAccident != null) {
                protocol.writeFieldBegin("upload_raw_data_on_high_impulse_near_accident", (short) 2, (byte) 2);
                MessageUtil.writeBoolean(struct.uploadRawDataOnHighImpulseNearAccident, protocol);
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        public AccidentConfig read(Protocol protocol) throws IOException {
            return read(protocol, new AccidentConfigBuilder());
        }

        /**
         * Reads fields until the stop marker (type 0), then builds from the builder. A known id
         * with a type other than bool, or an unknown id, is skipped rather than failing. For
         * example, if field 1 arrives as a string, it is skipped and saveNearAccident keeps its
         * builder value of TRUE. The builder is not reset here, so a reused builder carries
         * earlier values into fields the input leaves out.
         */
        public AccidentConfig read(Protocol protocol, AccidentConfigBuilder _accidentconfigbuilder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata _metadata = protocol.readFieldBegin();
                if (_metadata.typeId == (byte) 0) {
                    protocol.readStructEnd();
                    return _accidentconfigbuilder.build();
                }
                switch (_metadata.fieldId) {
                    case (short) 1:
                        if (_metadata.typeId != (byte) 2) {
                            ProtocolUtil.skip(protocol, _metadata.typeId);
                            break;
                        }
                        _accidentconfigbuilder.saveNearAccident = protocol.readBool();
                        break;
                    case (short) 2:
                        if (_metadata.typeId != (byte) 2) {
                            ProtocolUtil.skip(protocol, _metadata.typeId);
                            break;
                        }
                        _accidentconfigbuilder.uploadRawDataOnHighImpulseNearAccident = protocol.readBool();
                        break;
                    default:
                        ProtocolUtil.skip(protocol, _metadata.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
        }
    }

    @Override
    public String toString() {
        // Produces, for example, "AccidentConfig{save_near_accident=true,
        // upload_raw_data_on_high_impulse_near_accident=null}", since appending a null Boolean
        // prints "null".
        return MessageUtil.newStringBuilder("AccidentConfig{" + "save_near_accident=").append(this.saveNearAccident)
                .append(", upload_raw_data_on_high_impulse_near_accident=")
                .append(this.uploadRawDataOnHighImpulseNearAccident).append("}")
                .toString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (!(other instanceof AccidentConfig)) {
            return false;
        }
        AccidentConfig that = (AccidentConfig) other;
        // A field matches when both references are the same, which covers both being null, or when
        // this side is non-null and equals the other; null on only one side makes the objects
        // differ.
        return (this.saveNearAccident == that.saveNearAccident ||
                (this.saveNearAccident != null && this.saveNearAccident.equals(that.saveNearAccident)))
                && (this.uploadRawDataOnHighImpulseNearAccident == that.uploadRawDataOnHighImpulseNearAccident
                || (this.uploadRawDataOnHighImpulseNearAccident != null && this.uploadRawDataOnHighImpulseNearAccident
                .equals(that.uploadRawDataOnHighImpulseNearAccident)));
    }

    @Override
    public int hashCode() {
        // Folds in each field's hash, or 0 for null, by XOR and then multiplying by the same
        // constant, in field order, so objects equal under equals get equal hashes.
        return ((16777619 ^ (this.saveNearAccident == null ? 0 : this.saveNearAccident.hashCode()))
                * -2128831035 ^ (this.uploadRawDataOnHighImpulseNearAccident == null ? 0 : this.uploadRawDataOnHighImpulseNearAccident.hashCode()))
                * -2128831035;
    }

    /**
     * Mutable holder whose public fields the adapter's read sets directly; the struct's
     * constructor reads them through the static getters.
     */
    public static final class AccidentConfigBuilder implements StructBuilder<AccidentConfig> {

        /**
         * Both flags default to TRUE, so a decoded struct reports TRUE for any flag absent from
         * the input, not null.
         */
        public Boolean saveNearAccident = Boolean.TRUE;
        public Boolean uploadRawDataOnHighImpulseNearAccident = Boolean.TRUE;

        public AccidentConfigBuilder() {
        }

        public static Boolean getSaveNearAccident(AccidentConfigBuilder builder) {
            return builder.saveNearAccident;
        }

        public static Boolean getUploadRawDataOnHighImpulseNearAccident(AccidentConfigBuilder builder) {
            return builder.uploadRawDataOnHighImpulseNearAccident;
        }

        public AccidentConfig build() {
            return new AccidentConfig(this);
        }

        @Override
        public void reset() {
            this.saveNearAccident = Boolean.TRUE;
            this.uploadRawDataOnHighImpulseNearAccident = Boolean.TRUE;
        }
    }

}
