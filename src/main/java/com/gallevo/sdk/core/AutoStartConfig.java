/*
 * Holds an immutable set of trip-detection settings and converts it to and from a Thrift struct
 * through the Thrifty library. Values are first set on the mutable Builder, whose defaults fill
 * any field that the caller or the input stream leaves unset. build() then copies them into the
 * final fields. ADAPTER.write emits each non-null field under its numeric id, and ADAPTER.read
 * fills a Builder from those ids and calls build(). equals, hashCode and toString all work over
 * the same eight fields.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Instances come only from Builder because the constructor is private; every field is final but
 * may be null, as inDetectionTimeoutSecsIos and dvpConfig start null in Builder.
 */
public final class AutoStartConfig {

    /**
     * Shared serializer with no state of its own; the nested DvpConfig field is written and read
     * through DvpConfig.ADAPTER.
     */
    public static final Adapter<AutoStartConfig, Builder> ADAPTER = new ConfigAdapter();

    public final Boolean transitClassifierEnabled;
    public final Boolean cyclingClassifierEnabled;
    public final Boolean driverPassengerDetectionEnabled;
    public final Integer inDetectionTimeoutSecsIos;
    public final TripStartDetectionMode tripStartDetectionModeIos;
    public final AutoStartMode tripStartDetectionModeAndroid;
    public final TripStartDetectionMode tripStartDetectionModeV2Ios;
    public final DvpConfig dvpConfig;

    /**
     * Copies each builder value as it stands, so later changes to the builder's fields do not
     * reach this instance.
     */
    private AutoStartConfig(Builder builder) {
        this.transitClassifierEnabled = builder.transitClassifierEnabled;
        this.cyclingClassifierEnabled = builder.cyclingClassifierEnabled;
        this.driverPassengerDetectionEnabled = builder.driverPassengerDetectionEnabled;
        this.inDetectionTimeoutSecsIos = builder.inDetectionTimeoutSecsIos;
        this.tripStartDetectionModeAndroid = builder.tripStartDetectionModeAndroid;
        this.tripStartDetectionModeIos = builder.tripStartDetectionModeIos;
        this.tripStartDetectionModeV2Ios = builder.tripStartDetectionModeV2Ios;
        this.dvpConfig = builder.dvpConfig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof AutoStartConfig)) {
            return false;
        }
        AutoStartConfig other = (AutoStartConfig) o;
        // Two configs are equal when every field pair is either the same reference, which covers
        // both being null, or equal by equals(); dvpConfig is compared through DvpConfig.equals.
        return (this.transitClassifierEnabled == other.transitClassifierEnabled || (this.transitClassifierEnabled != null && this.transitClassifierEnabled.equals(other.transitClassifierEnabled)))
                && (this.cyclingClassifierEnabled == other.cyclingClassifierEnabled || (this.cyclingClassifierEnabled != null && this.cyclingClassifierEnabled.equals(other.cyclingClassifierEnabled)))
                && (this.driverPassengerDetectionEnabled == other.driverPassengerDetectionEnabled || (this.driverPassengerDetectionEnabled != null && this.driverPassengerDetectionEnabled.equals(other.driverPassengerDetectionEnabled)))
                && (this.inDetectionTimeoutSecsIos == other.inDetectionTimeoutSecsIos || (this.inDetectionTimeoutSecsIos != null && this.inDetectionTimeoutSecsIos.equals(other.inDetectionTimeoutSecsIos)))
                && (this.tripStartDetectionModeAndroid == other.tripStartDetectionModeAndroid || (this.tripStartDetectionModeAndroid != null && this.tripStartDetectionModeAndroid.equals(other.tripStartDetectionModeAndroid)))
                && (this.tripStartDetectionModeIos == other.tripStartDetectionModeIos || (this.tripStartDetectionModeIos != null && this.tripStartDetectionModeIos.equals(other.tripStartDetectionModeIos)))
                && (this.tripStartDetectionModeV2Ios == other.tripStartDetectionModeV2Ios || (this.tripStartDetectionModeV2Ios != null && this.tripStartDetectionModeV2Ios.equals(other.tripStartDetectionModeV2Ios)))
                && (this.dvpConfig == other.dvpConfig || (this.dvpConfig != null && this.dvpConfig.equals(other.dvpConfig)));
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed and, for each field in turn, XORs in its hash (0 for null) and
        // multiplies by a fixed constant; int overflow simply wraps, and because the fields are
        // mixed in order, swapping two fields' values generally changes the result.
        int hash = 16777619;
        hash = (hash ^ (this.transitClassifierEnabled == null ? 0 : this.transitClassifierEnabled.hashCode())) * 0x811c9dc5;
        hash = (hash ^ (this.cyclingClassifierEnabled == null ? 0 : this.cyclingClassifierEnabled.hashCode())) * 0x811c9dc5;
        hash = (hash ^ (this.driverPassengerDetectionEnabled == null ? 0 : this.driverPassengerDetectionEnabled.hashCode())) * 0x811c9dc5;
        hash = (hash ^ (this.inDetectionTimeoutSecsIos == null ? 0 : this.inDetectionTimeoutSecsIos.hashCode())) * 0x811c9dc5;
        hash = (hash ^ (this.tripStartDetectionModeAndroid == null ? 0 : this.tripStartDetectionModeAndroid.hashCode())) * 0x811c9dc5;
        hash = (hash ^ (this.tripStartDetectionModeIos == null ? 0 : this.tripStartDetectionModeIos.hashCode())) * 0x811c9dc5;
        hash = (hash ^ (this.tripStartDetectionModeV2Ios == null ? 0 : this.tripStartDetectionModeV2Ios.hashCode())) * 0x811c9dc5;
        // Hash of the nested DvpConfig, computed inline; 0 when absent
        int dvpHash = 0;
        // Only the enabled and requireFeatures fields of DvpConfig feed this hash, each mixed with
        // the same seed and constant as the outer fields; the resulting value is then folded into
        // the outer hash like any other field.
        if (this.dvpConfig != null) {
            dvpHash = (16777619 ^ (this.dvpConfig.enabled == null ? 0 : this.dvpConfig.enabled.hashCode())) * 0x811c9dc5;
            dvpHash = (dvpHash ^ (this.dvpConfig.requireFeatures == null ? 0 : this.dvpConfig.requireFeatures.hashCode())) * 0x811c9dc5;
        }
        hash = (hash ^ dvpHash) * 0x811c9dc5;
        return hash;
    }

    @Override
    public String toString() {
        // Prints the Thrift struct name and the snake_case wire field names instead of the Java
        // names; null fields print as null and dvpConfig prints through its own toString.
        return "TripDetectionSdkConfig{" + "transit_classifier_enabled=" + transitClassifierEnabled + ", cycling_classifier_enabled=" + cyclingClassifierEnabled + ", driver_passenger_detection_enabled=" + driverPassengerDetectionEnabled + ", in_detection_timeout_secs_ios=" + inDetectionTimeoutSecsIos + ", trip_start_detection_mode_android=" + tripStartDetectionModeAndroid + ", trip_start_detection_mode_ios=" + tripStartDetectionModeIos + ", trip_start_detection_mode_v2_ios=" + tripStartDetectionModeV2Ios + ", dvp_config=" + dvpConfig + "}";
    }

    /**
     * Mutable and reusable: its fields are public and may be set directly before build(), and
     * reset() restores the values a new Builder starts with.
     */
    public static final class Builder implements StructBuilder<AutoStartConfig> {
        /**
         * A fresh builder has the three flags false and all three modes Default, so a built config
         * carries these unless they are overwritten; only inDetectionTimeoutSecsIos and dvpConfig
         * start null.
         */
        public Boolean transitClassifierEnabled = false;
        public Boolean cyclingClassifierEnabled = false;
        public Boolean driverPassengerDetectionEnabled = false;
        public Integer inDetectionTimeoutSecsIos;
        public AutoStartMode tripStartDetectionModeAndroid = AutoStartMode.Default;
        public TripStartDetectionMode tripStartDetectionModeIos = TripStartDetectionMode.Default;
        public TripStartDetectionMode tripStartDetectionModeV2Ios = TripStartDetectionMode.Default;
        public DvpConfig dvpConfig;

        /**
         * May be called more than once; each call makes a new instance from the current field
         * values.
         */
        public AutoStartConfig build() {
            return new AutoStartConfig(this);
        }

        /**
         * Must keep the same values as the field initializers above, so that a reset builder and a
         * new one build equal configs.
         */
        @Override
        public void reset() {
            this.transitClassifierEnabled = false;
            this.cyclingClassifierEnabled = false;
            this.driverPassengerDetectionEnabled = false;
            this.inDetectionTimeoutSecsIos = null;
            this.tripStartDetectionModeAndroid = AutoStartMode.Default;
            this.tripStartDetectionModeIos = TripStartDetectionMode.Default;
            this.tripStartDetectionModeV2Ios = TripStartDetectionMode.Default;
            this.dvpConfig = null;
        }
    }

    /**
     * Ids 1, 2 and 5 are booleans (Thrift type 2), ids 3, 4, 6 and 8 are 32-bit integers (type 8),
     * and id 7 is a nested struct (type 12).
     */
    private static final class ConfigAdapter implements Adapter<AutoStartConfig,
            Builder> {
        @Override
        public void write(Protocol writer, AutoStartConfig struct) throws IOException {
            // Field ids are not in declaration order: id 5 is the driver/passenger flag and id 8
            // is the V2 iOS mode. The ids, not the write order, must agree with the numbers in
            // read.
            writer.writeStructBegin("TripDetectionSdkConfig");
            // A field is written only when non-null; with Builder defaults, fields 1, 2, 4, 5, 6
            // and 8 are present unless set to null, while 3 and 7 appear only once given a value.
            if (struct.transitClassifierEnabled != null) {
                writer.writeFieldBegin("transit_classifier_enabled", 1, (byte) 2);
                MessageUtil.writeBoolean(struct.transitClassifierEnabled, writer);
            }
            if (struct.cyclingClassifierEnabled != null) {
                writer.writeFieldBegin("cycling_classifier_enabled", 2, (byte) 2);
                MessageUtil.writeBoolean(struct.cyclingClassifierEnabled, writer);
            }
            if (struct.driverPassengerDetectionEnabled != null) {
                writer.writeFieldBegin("driver_passenger_detection_enabled", 5, (byte) 2);
                MessageUtil.writeBoolean(struct.driverPassengerDetectionEnabled, writer);
            }
            if (struct.inDetectionTimeoutSecsIos != null) {
                writer.writeFieldBegin("in_detection_timeout_secs_ios", 3, (byte) 8);
                writer.writeI32(struct.inDetectionTimeoutSecsIos);
                writer.writeFieldEnd();
            }
            if (struct.tripStartDetectionModeAndroid != null) {
                writer.writeFieldBegin("trip_start_detection_mode_android", 4, (byte) 8);
                // Enums are written as their numeric value and turned back into constants by
                // findByValue in read, so changing an enum's value number changes how existing
                // data decodes.
                writer.writeI32(struct.tripStartDetectionModeAndroid.value);
                writer.writeFieldEnd();
            }
            if (struct.tripStartDetectionModeIos != null) {
                writer.writeFieldBegin("trip_start_detection_mode_ios", 6, (byte) 8);
                writer.writeI32(struct.tripStartDetectionModeIos.value);
                writer.writeFieldEnd();
            }
            if (struct.tripStartDetectionModeV2Ios != null) {
                writer.writeFieldBegin("trip_start_detection_mode_v2_ios", 8, (byte) 8);
                writer.writeI32(struct.tripStartDetectionModeV2Ios.value);
                writer.writeFieldEnd();
            }
            if (struct.dvpConfig != null) {
                writer.writeFieldBegin("dvp_config", 7, (byte) 12);
                DvpConfig.ADAPTER.write(writer, struct.dvpConfig);
                writer.writeFieldEnd();
            }
            // The stop marker ends the field list; read leaves its loop when it sees it as type id
            // 0.
            writer.writeFieldStop();
            writer.writeStructEnd();
        }

        @Override
        public AutoStartConfig read(Protocol reader) throws IOException {
            // Starts from a fresh Builder, so fields absent from the input keep its defaults; for
            // example, input holding only field 1 = true yields transit true, cycling and
            // driver/passenger false, timeout null, all three modes Default and dvpConfig null.
            return read(reader, new Builder());
        }

        /**
         * Reads into the given builder without resetting it, so a reused builder keeps any earlier
         * value that the input does not overwrite; call reset() first to start from the defaults.
         */
        public AutoStartConfig read(Protocol reader, Builder builder) throws IOException {
            reader.readStructBegin();
            while (true) {
                FieldMetadata field = reader.readFieldBegin();
                // Type id 0 is the stop marker that write emits after the last field.
                if (field.typeId == 0) {
                    break;
                }
                // A known id is read only when its wire type matches the expected one; otherwise
                // the value is skipped and the builder field keeps its current value, so a type
                // mismatch does not abort decoding.
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == 2) {
                            builder.transitClassifierEnabled = reader.readBool();
                        } else {
                            ProtocolUtil.skip(reader, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == 2) {
                            builder.cyclingClassifierEnabled = reader.readBool();
                        } else {
                            ProtocolUtil.skip(reader, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == 8) {
                            builder.inDetectionTimeoutSecsIos = reader.readI32();
                        } else {
                            ProtocolUtil.skip(reader, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == 8) {
                            builder.tripStartDetectionModeAndroid = AutoStartMode.findByValue(reader.readI32());
                        } else {
                            ProtocolUtil.skip(reader, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == 2) {
                            builder.driverPassengerDetectionEnabled = reader.readBool();
                        } else {
                            ProtocolUtil.skip(reader, field.typeId);
                        }
                        break;
                    case 6:
                        if (field.typeId == 8) {
                            builder.tripStartDetectionModeIos = TripStartDetectionMode.findByValue(reader.readI32());
                        } else {
                            ProtocolUtil.skip(reader, field.typeId);
                        }
                        break;
                    case 7:
                        if (field.typeId == 12) {
                            builder.dvpConfig = DvpConfig.ADAPTER.read(reader);
                        } else {
                            ProtocolUtil.skip(reader, field.typeId);
                        }
                        break;
                    case 8:
                        if (field.typeId == 8) {
                            builder.tripStartDetectionModeV2Ios = TripStartDetectionMode.findByValue(reader.readI32());
                        } else {
                            ProtocolUtil.skip(reader, field.typeId);
                        }
                        break;
                    // Ids this code does not know are skipped, so input that carries extra fields
                    // still decodes.
                    default:
                        ProtocolUtil.skip(reader, field.typeId);
                        break;
                }
                // Closes every field, whether it was read or skipped, before the next
                // readFieldBegin.
                reader.readFieldEnd();
            }
            reader.readStructEnd();
            // No required-field check is made, so the result can hold nulls or defaults for
            // anything the input lacked.
            return builder.build();
        }
    }
}
