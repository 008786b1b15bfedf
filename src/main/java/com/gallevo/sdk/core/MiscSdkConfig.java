/*
 * An immutable settings record that is read from and written to the Thrift wire format by its
 * nested adapter. To read, the adapter fills a builder one field at a time, then build copies the
 * builder's values into a new instance and wraps the list in a read-only view. Every builder field
 * except the list starts non-null, and reset restores exactly those starting values. To write, the
 * adapter emits only the non-null fields, in id order 1 to 8, then a stop marker that ends the
 * read loop. equals, hashCode and toString cover all eight fields.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MiscSdkConfig {
    /**
     * One shared, stateless adapter instance. Callers go through ADAPTER.read and ADAPTER.write,
     * since the adapter's constructor is private.
     */
    public static final Adapter<MiscSdkConfig, MiscSdkConfigBuilder> ADAPTER = new MiscSdkConfigAdapter();
    /**
     * This is null when field 3 was absent from the stream and the builder kept its null default.
     * Otherwise it is a read-only view over the builder's list.
     */
    public final List<DataTypeConfig> additionalDataTypesToGenerate;
    public final LogLevel clientLogLevel;
    public final Boolean collectMotionDataOnIpad;
    public final Boolean computeMountFraction;
    public final Boolean computePgrDistance;
    public final Boolean enableHighFreqGpsAndroid;
    public final Boolean enableWakeLockOnAndroid;
    public final Boolean stopSignificantLocationUpdatesOnTeardown;

    /**
     * Reads and writes MiscSdkConfig. The field ids 1 to 8 and their type codes must match between
     * read and write, or values written by one will not be read back by the other.
     */
    private static final class MiscSdkConfigAdapter implements Adapter<MiscSdkConfig, MiscSdkConfigBuilder> {
        private MiscSdkConfigAdapter() {
        }

        /**
         * Reads one struct into the given builder and returns builder.build(). A field missing
         * from the stream keeps whatever value the builder already holds, so a reused builder must
         * be reset first; read(Protocol) avoids this by passing in a fresh builder. Fields may
         * arrive in any order, and a repeated id overwrites the earlier value.
         */
        public MiscSdkConfig read(Protocol protocol, MiscSdkConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // Type code 0 is the Thrift stop marker written by writeFieldStop. It marks the
                // end of the struct, so it is tested before the id is dispatched.
                if (field.typeId == (byte) 0) {
                    protocol.readStructEnd();
                    return builder.build();
                }
                // A scratch holder for the list built in case 3.
                List arrayList;
                // Each field is accepted only when its id and type code both match. A known id
                // with an unexpected type code takes the same path as an unknown id: it is passed
                // to ProtocolUtil.skip with its type code, and the value is not stored.
                switch (field.fieldId) {
                    case (short) 1:
                        // Type code 2 is the Thrift bool type.
                        if (field.typeId == (byte) 2) {
                            builder.stopSignificantLocationUpdatesOnTeardown = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 2:
                        // Type code 8 is a 32-bit int. The number is turned into a LogLevel by
                        // LogLevel.findByValue, and whatever that returns is stored.
                        if (field.typeId == (byte) 8) {
                            builder.clientLogLevel = LogLevel.findByValue(protocol.readI32());
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 3:
                        // Type code 15 is a Thrift list. The element type in the list header is
                        // not checked: each of the size elements is read as a DataTypeConfig
                        // struct, and the size also sets the list's starting capacity.
                        if (field.typeId == (byte) 15) {
                            ListMetadata readListBegin = protocol.readListBegin();
                            arrayList = new ArrayList(readListBegin.size);
                            for (int i = 0; i < readListBegin.size; i++) {
                                arrayList.add(DataTypeConfig.ADAPTER.read(protocol));
                            }
                            protocol.readListEnd();
                            // This replaces any list the builder already held rather than
                            // appending to it.
                            builder.additionalDataTypesToGenerate = arrayList;
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 4:
                        if (field.typeId == (byte) 2) {
                            builder.collectMotionDataOnIpad = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 5:
                        if (field.typeId == (byte) 2) {
                            builder.enableWakeLockOnAndroid = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 6:
                        if (field.typeId == (byte) 2) {
                            builder.computePgrDistance = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 7:
                        if (field.typeId == (byte) 2) {
                            builder.enableHighFreqGpsAndroid = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 8:
                        if (field.typeId == (byte) 2) {
                            builder.computeMountFraction = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    default:
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // This is called after every field, including skipped ones, so each readFieldBegin
                // has a matching end.
                protocol.readFieldEnd();
            }
        }

        @Override
        public void write(Protocol protocol, MiscSdkConfig miscSdkConfig) throws IOException {
            protocol.writeStructBegin("MiscSdkConfig");
            if (miscSdkConfig.stopSignificantLocationUpdatesOnTeardown != null) {
                protocol.writeFieldBegin("stop_significant_location_updates_on_teardown", 1, (byte) 2);
                MessageUtil.writeBoolean(miscSdkConfig.stopSignificantLocationUpdatesOnTeardown, protocol);
            }
            if (miscSdkConfig.clientLogLevel != null) {
                protocol.writeFieldBegin("client_log_level", 2, (byte) 8);
                protocol.writeI32(miscSdkConfig.clientLogLevel.value);
                protocol.writeFieldEnd();
            }
            if (miscSdkConfig.additionalDataTypesToGenerate != null) {
                protocol.writeFieldBegin("additional_data_types_to_generate", 3, (byte) 15);
                // The header records element type 12 (struct) and the list's current size. The
                // loop after it must write exactly that many elements, or a reader will fall out
                // of step.
                protocol.writeListBegin((byte) 12, miscSdkConfig.additionalDataTypesToGenerate.size());
                for (DataTypeConfig dataTypeConfig : miscSdkConfig.additionalDataTypesToGenerate) {
                    DataTypeConfig.ADAPTER.write(protocol, dataTypeConfig);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (miscSdkConfig.collectMotionDataOnIpad != null) {
                protocol.writeFieldBegin("collect_motion_data_on_ipad", 4, (byte) 2);
                MessageUtil.writeBoolean(miscSdkConfig.collectMotionDataOnIpad, protocol);
            }
            if (miscSdkConfig.enableWakeLockOnAndroid != null) {
                protocol.writeFieldBegin("enable_wake_lock_on_android", 5, (byte) 2);
                MessageUtil.writeBoolean(miscSdkConfig.enableWakeLockOnAndroid, protocol);
            }
            if (miscSdkConfig.computePgrDistance != null) {
                protocol.writeFieldBegin("compute_pgr_distance", 6, (byte) 2);
                MessageUtil.writeBoolean(miscSdkConfig.computePgrDistance, protocol);
            }
            if (miscSdkConfig.enableHighFreqGpsAndroid != null) {
                protocol.writeFieldBegin("enable_high_freq_gps_android", 7, (byte) 2);
                MessageUtil.writeBoolean(miscSdkConfig.enableHighFreqGpsAndroid, protocol);
            }
            if (miscSdkConfig.computeMountFraction != null) {
                protocol.writeFieldBegin("compute_mount_fraction", 8, (byte) 2);
                MessageUtil.writeBoolean(miscSdkConfig.computeMountFraction, protocol);
            }
            // The stop marker is what read's loop detects as type code 0. Without it, a reader
            // would carry on past the end of this struct.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public MiscSdkConfig read(Protocol protocol) throws IOException {
            // A fresh builder is used, so any field absent from the stream comes out as the
            // builder's default.
            return read(protocol, new MiscSdkConfigBuilder());
        }
    }

    /**
     * A mutable staging area used by read and by callers. The field initializers here and the
     * assignments in reset must give the same defaults, so that a new builder and a reset builder
     * read identically.
     */
    public static final class MiscSdkConfigBuilder implements StructBuilder<MiscSdkConfig> {
        public List<DataTypeConfig> additionalDataTypesToGenerate;
        public LogLevel clientLogLevel = LogLevel.Info;
        public Boolean collectMotionDataOnIpad = Boolean.valueOf(true);
        public Boolean computeMountFraction = Boolean.valueOf(false);
        public Boolean computePgrDistance = Boolean.valueOf(false);
        public Boolean enableHighFreqGpsAndroid = Boolean.valueOf(false);
        public Boolean enableWakeLockOnAndroid = Boolean.valueOf(false);
        public Boolean stopSignificantLocationUpdatesOnTeardown = Boolean.valueOf(true);

        /**
         * Each call makes a new instance from the builder's current values, and the builder stays
         * usable afterwards.
         */
        public MiscSdkConfig build() {
            return new MiscSdkConfig(this);
        }

        @Override
        public void reset() {
            this.additionalDataTypesToGenerate = null;
            this.clientLogLevel = LogLevel.Info;
            this.collectMotionDataOnIpad = Boolean.valueOf(true);
            this.computeMountFraction = Boolean.valueOf(false);
            this.computePgrDistance = Boolean.valueOf(false);
            this.enableHighFreqGpsAndroid = Boolean.valueOf(false);
            this.enableWakeLockOnAndroid = Boolean.valueOf(false);
            this.stopSignificantLocationUpdatesOnTeardown = Boolean.valueOf(true);
        }
    }

    private MiscSdkConfig(MiscSdkConfigBuilder builder) {
        this.stopSignificantLocationUpdatesOnTeardown = builder.stopSignificantLocationUpdatesOnTeardown;
        this.clientLogLevel = builder.clientLogLevel;
        // Collections.unmodifiableList wraps the builder's list without copying it, so later
        // changes to that list made through the builder are visible in this instance.
        this.additionalDataTypesToGenerate = builder.additionalDataTypesToGenerate == null ? null : Collections.unmodifiableList(builder.additionalDataTypesToGenerate);
        this.collectMotionDataOnIpad = builder.collectMotionDataOnIpad;
        this.enableWakeLockOnAndroid = builder.enableWakeLockOnAndroid;
        this.computePgrDistance = builder.computePgrDistance;
        this.enableHighFreqGpsAndroid = builder.enableHighFreqGpsAndroid;
        this.computeMountFraction = builder.computeMountFraction;
    }

    @Override
    public int hashCode() {
        int i = ((this.stopSignificantLocationUpdatesOnTeardown == null ? 0 : this.stopSignificantLocationUpdatesOnTeardown.hashCode()) ^ 0x1000193) * -2128831035;
        i = (i ^ (this.clientLogLevel == null ? 0 : this.clientLogLevel.hashCode())) * -2128831035;
        i = (i ^ (this.additionalDataTypesToGenerate == null ? 0 : this.additionalDataTypesToGenerate.hashCode())) * -2128831035;
        i = (i ^ (this.collectMotionDataOnIpad == null ? 0 : this.collectMotionDataOnIpad.hashCode())) * -2128831035;
        i = (i ^ (this.enableWakeLockOnAndroid == null ? 0 : this.enableWakeLockOnAndroid.hashCode())) * -2128831035;
        i = (i ^ (this.computePgrDistance == null ? 0 : this.computePgrDistance.hashCode())) * -2128831035;
        i = (i ^ (this.enableHighFreqGpsAndroid == null ? 0 : this.enableHighFreqGpsAndroid.hashCode())) * -2128831035;
        return (i ^ (this.computeMountFraction == null ? 0 : this.computeMountFraction.hashCode())) * -2128831035;
    }

    @Override
    public boolean equals(Object obj) {
        // Each field is compared in a null-safe way: two nulls match, and otherwise the field's
        // own equals decides. The list is compared with List.equals, so element order matters.
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MiscSdkConfig)) {
            return false;
        }
        MiscSdkConfig miscSdkConfig = (MiscSdkConfig) obj;
        boolean z = (this.stopSignificantLocationUpdatesOnTeardown == miscSdkConfig.stopSignificantLocationUpdatesOnTeardown || (this.stopSignificantLocationUpdatesOnTeardown != null && this.stopSignificantLocationUpdatesOnTeardown.equals(miscSdkConfig.stopSignificantLocationUpdatesOnTeardown))) && (this.clientLogLevel == miscSdkConfig.clientLogLevel || (this.clientLogLevel != null && this.clientLogLevel.equals(miscSdkConfig.clientLogLevel)));
        if (z && ((this.additionalDataTypesToGenerate == miscSdkConfig.additionalDataTypesToGenerate || (this.additionalDataTypesToGenerate != null && this.additionalDataTypesToGenerate.equals(miscSdkConfig.additionalDataTypesToGenerate))) && ((this.collectMotionDataOnIpad == miscSdkConfig.collectMotionDataOnIpad || (this.collectMotionDataOnIpad != null && this.collectMotionDataOnIpad.equals(miscSdkConfig.collectMotionDataOnIpad))) && ((this.enableWakeLockOnAndroid == miscSdkConfig.enableWakeLockOnAndroid || (this.enableWakeLockOnAndroid != null && this.enableWakeLockOnAndroid.equals(miscSdkConfig.enableWakeLockOnAndroid))) && ((this.computePgrDistance == miscSdkConfig.computePgrDistance || (this.computePgrDistance != null && this.computePgrDistance.equals(miscSdkConfig.computePgrDistance))) && (this.enableHighFreqGpsAndroid == miscSdkConfig.enableHighFreqGpsAndroid || (this.enableHighFreqGpsAndroid != null && this.enableHighFreqGpsAndroid.equals(miscSdkConfig.enableHighFreqGpsAndroid)))))))) {
            return this.computeMountFraction == miscSdkConfig.computeMountFraction || (this.computeMountFraction != null && this.computeMountFraction.equals(miscSdkConfig.computeMountFraction));
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // The labels use the snake_case wire field names, not the Java field names.
        return new StringBuilder().append("MiscSdkConfig{").append("stop_significant_location_updates_on_teardown=").append(this.stopSignificantLocationUpdatesOnTeardown).append(", ").append("client_log_level=").append(this.clientLogLevel).append(", ").append("additional_data_types_to_generate=").append(this.additionalDataTypesToGenerate).append(", ").append("collect_motion_data_on_ipad=").append(this.collectMotionDataOnIpad).append(", ").append("enable_wake_lock_on_android=").append(this.enableWakeLockOnAndroid).append(", ").append("compute_pgr_distance=").append(this.computePgrDistance).append(", ").append("enable_high_freq_gps_android=").append(this.enableHighFreqGpsAndroid).append(", ").append("compute_mount_fraction=").append(this.computeMountFraction).append("}").toString();
    }
}
