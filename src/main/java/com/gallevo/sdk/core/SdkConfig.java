/*
 * Holds the SDK configuration as an immutable Thrift struct and converts it to and from a Thrift
 * Protocol through the Thrifty library. Reading fills a mutable SdkConfigBuilder field by field,
 * and build() turns it into an SdkConfig; writing goes through the shared ADAPTER, which emits
 * each non-null field with its id and wire type. Every one of the nine fields is optional and may
 * be null, and equals, hashCode and toString all treat a null field as a value of its own.
 * hashCode folds the fields of the nested config structs in directly instead of calling their
 * hashCode.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * An instance never changes after construction; every field is final and set once from a builder.
 */
public final class SdkConfig {
    /**
     * One adapter serves every read and write; it keeps no state between calls, so the single
     * instance can be shared.
     */
    public static final Adapter<SdkConfig, SdkConfigBuilder> ADAPTER = new SdkConfigAdapter((Marker) null);
    public final DatastoreConfig datastoreConfig;
    public final EventDetectionSdkConfig eventDetection;
    public final String experimentId;
    public final MiscSdkConfig misc;
    /**
     * Field 1, named "sdk_key" on the wire; it is filled from the builder's sdkKey field.
     */
    public final String sdkKey2;
    public final SdkLogConfig sdkLogConfig;
    /**
     * Boxed so that an absent field 7 stays null instead of reading as 0.
     */
    public final Integer schemaVersion;
    public final AutoStartConfig tripDetection;
    public final UploadSdkConfig upload;

    /**
     * Serves only as a constructor parameter type; both constructors that take it receive null
     * here.
     */
    public static final class Marker {
    }

    /**
     * The adapter maps field ids 1 to 9 to the struct's fields, and its read and write agree on
     * the same ids and wire types.
     */
    private static final class SdkConfigAdapter implements Adapter<SdkConfig, SdkConfigBuilder> {
        public SdkConfigAdapter(Marker marker) {
        }

        @Override
        public void write(Protocol protocol, SdkConfig struct) throws IOException {
            protocol.writeStructBegin("SdkConfig");
            if (struct.sdkKey2 != null) {
                protocol.writeFieldBegin("sdk_key", 1, (byte) 11);
                protocol.writeString(struct.sdkKey2);
                protocol.writeFieldEnd();
            }
            if (struct.tripDetection != null) {
                protocol.writeFieldBegin("trip_detection", 2, (byte) 12);
                // A nested struct is written by its own adapter between this field's begin and end
                // markers.
                AutoStartConfig.ADAPTER.write(protocol, struct.tripDetection);
                protocol.writeFieldEnd();
            }
            if (struct.eventDetection != null) {
                protocol.writeFieldBegin("event_detection", 3, (byte) 12);
                EventDetectionSdkConfig.ADAPTER.write(protocol, struct.eventDetection);
                protocol.writeFieldEnd();
            }
            if (struct.upload != null) {
                protocol.writeFieldBegin("upload", 4, (byte) 12);
                UploadSdkConfig.ADAPTER.write(protocol, struct.upload);
                protocol.writeFieldEnd();
            }
            if (struct.misc != null) {
                protocol.writeFieldBegin("misc", 5, (byte) 12);
                MiscSdkConfig.ADAPTER.write(protocol, struct.misc);
                protocol.writeFieldEnd();
            }
            if (struct.experimentId != null) {
                protocol.writeFieldBegin("experiment_id", 6, (byte) 11);
                protocol.writeString(struct.experimentId);
                protocol.writeFieldEnd();
            }
            if (struct.schemaVersion != null) {
                protocol.writeFieldBegin("schema_version", 7, (byte) 8);
                // The boxed value is unboxed here, which the null check above makes possible.
                protocol.writeI32(struct.schemaVersion);
                protocol.writeFieldEnd();
            }
            if (struct.sdkLogConfig != null) {
                protocol.writeFieldBegin("sdk_log_config", 8, (byte) 12);
                SdkLogConfig.ADAPTER.write(protocol, struct.sdkLogConfig);
                protocol.writeFieldEnd();
            }
            if (struct.datastoreConfig != null) {
                protocol.writeFieldBegin("datastore_config", 9, (byte) 12);
                DatastoreConfig.ADAPTER.write(protocol, struct.datastoreConfig);
                protocol.writeFieldEnd();
            }
            // The stop marker ends the struct; read() returns when it meets a field header whose
            // type is 0.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public SdkConfig read(Protocol protocol) throws IOException {
            // A fresh builder means every field missing from the input comes out null.
            return read(protocol, new SdkConfigBuilder());
        }

        /**
         * The builder passed in is not reset, so any field it already holds and the input lacks
         * survives into the built struct.
         */
        public SdkConfig read(Protocol protocol, SdkConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                byte b = field.typeId;
                // Type 0 is the stop marker written by writeFieldStop, so this branch handles
                // every real field and the else branch ends the struct.
                if (b != (byte) 0) {
                    switch (field.fieldId) {
                        case (short) 1:
                            // A field whose id is known but whose wire type differs from the
                            // expected one is skipped rather than failing the read, and its
                            // builder field keeps its earlier value.
                            if (b == (byte) 11) {
                                builder.sdkKey = protocol.readString();
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        case (short) 2:
                            if (b == (byte) 12) {
                                builder.tripDetection = AutoStartConfig.ADAPTER.read(protocol);
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        case (short) 3:
                            if (b == (byte) 12) {
                                builder.eventDetection = EventDetectionSdkConfig.ADAPTER.read(protocol);
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        case (short) 4:
                            if (b == (byte) 12) {
                                builder.upload = UploadSdkConfig.ADAPTER.read(protocol);
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        case (short) 5:
                            if (b == (byte) 12) {
                                builder.misc = MiscSdkConfig.ADAPTER.read(protocol);
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        case (short) 6:
                            if (b == (byte) 11) {
                                builder.experimentId = protocol.readString();
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        case (short) 7:
                            if (b == (byte) 8) {
                                builder.schemaVersion = protocol.readI32();
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        case (short) 8:
                            if (b == (byte) 12) {
                                builder.sdkLogConfig = SdkLogConfig.ADAPTER.read(protocol);
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        case (short) 9:
                            if (b == (byte) 12) {
                                builder.datastoreConfig = DatastoreConfig.ADAPTER.read(protocol);
                                break;
                            }
                            ProtocolUtil.skip(protocol, b);
                            break;
                        // Unknown field ids are skipped whole, so input carrying fields beyond id
                        // 9 still reads.
                        default:
                            ProtocolUtil.skip(protocol, b);
                            break;
                    }
                    // The end marker is read after every field, skipped fields included, which
                    // keeps the protocol in step for the next header.
                    protocol.readFieldEnd();
                } else {
                    protocol.readStructEnd();
                    // No field is required, so a struct holding only the stop marker builds an
                    // SdkConfig with every field null.
                    return builder.build();
                }
            }
        }
    }

    /**
     * Mutable staging object filled by read(); build() copies its fields into a new SdkConfig, so
     * later changes to the builder do not affect that instance.
     */
    public static final class SdkConfigBuilder implements StructBuilder<SdkConfig> {
        /**
         * The fields are public so the adapter's read can assign them directly.
         */
        public DatastoreConfig datastoreConfig;
        public EventDetectionSdkConfig eventDetection;
        public String experimentId;
        public MiscSdkConfig misc;
        public String sdkKey;
        public SdkLogConfig sdkLogConfig;
        public Integer schemaVersion;
        public AutoStartConfig tripDetection;
        public UploadSdkConfig upload;

        public SdkConfigBuilder() {
        }

        /**
         * Each call builds a new SdkConfig, so one builder can produce several instances.
         */
        public SdkConfig build() {
            return new SdkConfig(this, null);
        }

        @Override
        public void reset() {
            this.datastoreConfig = null;
            this.eventDetection = null;
            this.experimentId = null;
            this.misc = null;
            this.sdkKey = null;
            this.sdkLogConfig = null;
            this.schemaVersion = null;
            this.tripDetection = null;
            this.upload = null;
        }
    }

    /**
     * Copies references only: the nested config objects are shared between the builder and the new
     * instance.
     */
    public SdkConfig(SdkConfigBuilder builder, Marker marker) {
        this.sdkKey2 = builder.sdkKey;
        this.tripDetection = builder.tripDetection;
        this.eventDetection = builder.eventDetection;
        this.upload = builder.upload;
        this.misc = builder.misc;
        this.experimentId = builder.experimentId;
        this.schemaVersion = builder.schemaVersion;
        this.sdkLogConfig = builder.sdkLogConfig;
        this.datastoreConfig = builder.datastoreConfig;
    }

    /**
     * Same as passing this instance to ADAPTER.write.
     */
    public void write(Protocol protocol) throws IOException {
        ADAPTER.write(protocol, this);
    }

    @Override
    public boolean equals(Object o) {
        boolean z = true;
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (!(o instanceof SdkConfig)) {
            return false;
        }
        SdkConfig that = (SdkConfig) o;
        // Each test passes when both sides hold the same reference, which covers both being null,
        // or when this side is non-null and equal to the other; a null here against a non-null
        // there fails.
        if (this.sdkKey2 == that.sdkKey2 || (this.sdkKey2 != null && this.sdkKey2.equals(that.sdkKey2))) {
            if (this.tripDetection == that.tripDetection || (this.tripDetection != null && this.tripDetection.equals(that.tripDetection))) {
                if (this.eventDetection == that.eventDetection || (this.eventDetection != null && this.eventDetection.equals(that.eventDetection))) {
                    if (this.upload == that.upload || (this.upload != null && this.upload.equals(that.upload))) {
                        if (this.misc == that.misc || (this.misc != null && this.misc.equals(that.misc))) {
                            if (this.experimentId == that.experimentId || (this.experimentId != null && this.experimentId.equals(that.experimentId))) {
                                if (this.schemaVersion == that.schemaVersion || (this.schemaVersion != null && this.schemaVersion.equals(that.schemaVersion))) {
                                    if (this.sdkLogConfig == that.sdkLogConfig || (this.sdkLogConfig != null && this.sdkLogConfig.equals(that.sdkLogConfig))) {
                                        // The last field sets the result flag instead of nesting
                                        // further: different references with a null or unequal
                                        // value on this side make it false.
                                        if (this.datastoreConfig != that.datastoreConfig) {
                                            if (this.datastoreConfig == null || !this.datastoreConfig.equals(that.datastoreConfig)) {
                                                z = false;
                                            }
                                        }
                                        return z;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // FNV-style hash over all fields, with nested structs hashed inline.
    @Override
    public int hashCode() {
        // Each step xors a field's hash into the running value and multiplies by the same
        // constant; int overflow wraps, and a null field contributes 0.
        int code = ((this.sdkKey2 == null ? 0 : this.sdkKey2.hashCode()) ^ 16777619) * -2128831035;

        int tripHash;
        if (this.tripDetection == null) {
            tripHash = 0;
        } else {
            AutoStartConfig trip = this.tripDetection;
            // The nested AutoStartConfig is hashed from its own fields; equals compares it with
            // its equals method, so equal configs get equal hashes as long as equal nested objects
            // also agree on every field read here.
            int h = ((trip.transitClassifierEnabled == null ? 0 : trip.transitClassifierEnabled.hashCode()) ^ 16777619) * -2128831035;
            h = (h ^ (trip.cyclingClassifierEnabled == null ? 0 : trip.cyclingClassifierEnabled.hashCode())) * -2128831035;
            h = (h ^ (trip.driverPassengerDetectionEnabled == null ? 0 : trip.driverPassengerDetectionEnabled.hashCode())) * -2128831035;
            h = (h ^ (trip.inDetectionTimeoutSecsIos == null ? 0 : trip.inDetectionTimeoutSecsIos.hashCode())) * -2128831035;
            h = (h ^ (trip.tripStartDetectionModeAndroid == null ? 0 : trip.tripStartDetectionModeAndroid.hashCode())) * -2128831035;
            h = (h ^ (trip.tripStartDetectionModeIos == null ? 0 : trip.tripStartDetectionModeIos.hashCode())) * -2128831035;
            h = (h ^ (trip.tripStartDetectionModeV2Ios == null ? 0 : trip.tripStartDetectionModeV2Ios.hashCode())) * -2128831035;
            int fallbackHash;
            if (trip.dvpConfig == null) {
                fallbackHash = 0;
            } else {
                // The nested dvpConfig folds in the same way, and a null dvpConfig contributes 0.
                fallbackHash = ((trip.dvpConfig.enabled == null ? 0 : trip.dvpConfig.enabled.hashCode()) ^ 16777619) * -2128831035;
                fallbackHash = ((trip.dvpConfig.requireFeatures == null ? 0 : trip.dvpConfig.requireFeatures.hashCode()) ^ fallbackHash) * -2128831035;
            }
            // The nested result is folded into h before h goes into the top-level hash.
            tripHash = (fallbackHash ^ h) * -2128831035;
        }
        code = (code ^ tripHash) * -2128831035;

        int eventHash;
        if (this.eventDetection == null) {
            eventHash = 0;
        } else {
            EventDetectionSdkConfig event = this.eventDetection;
            // The event detection block folds its two lists and then the three nested configs,
            // each null one adding 0.
            int h = ((event.enabledEvents == null ? 0 : event.enabledEvents.hashCode()) ^ 16777619) * -2128831035;
            h = (h ^ (event.enabledEventTypes == null ? 0 : event.enabledEventTypes.hashCode())) * -2128831035;
            int accidentHash;
            if (event.accidentConfig == null) {
                accidentHash = 0;
            } else {
                accidentHash = ((event.accidentConfig.saveNearAccident == null ? 0 : event.accidentConfig.saveNearAccident.hashCode()) ^ 16777619) * -2128831035;
                accidentHash = ((event.accidentConfig.uploadRawDataOnHighImpulseNearAccident == null ? 0 : event.accidentConfig.uploadRawDataOnHighImpulseNearAccident.hashCode()) ^ accidentHash) * -2128831035;
            }
            h = (h ^ accidentHash) * -2128831035;
            int speedingHash;
            if (event.speedingConfig == null) {
                speedingHash = 0;
            } else {
                speedingHash = ((event.speedingConfig.usePostedSpeedLimit == null ? 0 : event.speedingConfig.usePostedSpeedLimit.hashCode()) ^ 16777619) * -2128831035;
            }
            h = (h ^ speedingHash) * -2128831035;
            int v3Hash;
            if (event.v3Config == null) {
                v3Hash = 0;
            } else {
                v3Hash = ((event.v3Config.enabledDetectorsMap == null ? 0 : event.v3Config.enabledDetectorsMap.hashCode()) ^ 16777619) * -2128831035;
                v3Hash = ((event.v3Config.accidentConfigMap == null ? 0 : event.v3Config.accidentConfigMap.hashCode()) ^ v3Hash) * -2128831035;
            }
            eventHash = (v3Hash ^ h) * -2128831035;
        }
        code = (code ^ eventHash) * -2128831035;

        int uploadHash;
        if (this.upload == null) {
            uploadHash = 0;
        } else {
            UploadSdkConfig up = this.upload;
            // Ten upload fields fold in order before the nested event data config is combined
            // last.
            int h = ((up.enabledTypes == null ? 0 : up.enabledTypes.hashCode()) ^ 16777619) * -2128831035;
            h = (h ^ (up.uploadAtEndOfTrip == null ? 0 : up.uploadAtEndOfTrip.hashCode())) * -2128831035;
            h = (h ^ (up.uploadFrequencyMinutes == null ? 0 : up.uploadFrequencyMinutes.hashCode())) * -2128831035;
            h = (h ^ (up.summaryOnly == null ? 0 : up.summaryOnly.hashCode())) * -2128831035;
            h = (h ^ (up.fullUploadOnAccident == null ? 0 : up.fullUploadOnAccident.hashCode())) * -2128831035;
            h = (h ^ (up.uploadOnlyOnWifi == null ? 0 : up.uploadOnlyOnWifi.hashCode())) * -2128831035;
            h = (h ^ (up.enabledTypesConfig == null ? 0 : up.enabledTypesConfig.hashCode())) * -2128831035;
            h = (h ^ (up.enabledTypesUploadConfig == null ? 0 : up.enabledTypesUploadConfig.hashCode())) * -2128831035;
            h = (h ^ (up.uploadRawDataOnFeedback == null ? 0 : up.uploadRawDataOnFeedback.hashCode())) * -2128831035;
            h = (h ^ (up.enabledDebugDataTypesUploadConfig == null ? 0 : up.enabledDebugDataTypesUploadConfig.hashCode())) * -2128831035;
            int eventDataHash;
            if (up.eventDataUploadConfig == null) {
                eventDataHash = 0;
            } else {
                eventDataHash = ((up.eventDataUploadConfig.enabledUploadTypes == null ? 0 : up.eventDataUploadConfig.enabledUploadTypes.hashCode()) ^ 16777619) * -2128831035;
                eventDataHash = ((up.eventDataUploadConfig.eventDetectorIds == null ? 0 : up.eventDataUploadConfig.eventDetectorIds.hashCode()) ^ eventDataHash) * -2128831035;
            }
            uploadHash = (eventDataHash ^ h) * -2128831035;
        }
        code = (code ^ uploadHash) * -2128831035;

        int miscHash;
        if (this.misc == null) {
            miscHash = 0;
        } else {
            MiscSdkConfig m = this.misc;
            int h = ((m.stopSignificantLocationUpdatesOnTeardown == null ? 0 : m.stopSignificantLocationUpdatesOnTeardown.hashCode()) ^ 16777619) * -2128831035;
            h = (h ^ (m.clientLogLevel == null ? 0 : m.clientLogLevel.hashCode())) * -2128831035;
            h = (h ^ (m.additionalDataTypesToGenerate == null ? 0 : m.additionalDataTypesToGenerate.hashCode())) * -2128831035;
            h = (h ^ (m.collectMotionDataOnIpad == null ? 0 : m.collectMotionDataOnIpad.hashCode())) * -2128831035;
            h = (h ^ (m.enableWakeLockOnAndroid == null ? 0 : m.enableWakeLockOnAndroid.hashCode())) * -2128831035;
            h = (h ^ (m.computeMountFraction == null ? 0 : m.computeMountFraction.hashCode())) * -2128831035;
            h = (h ^ (m.computePgrDistance == null ? 0 : m.computePgrDistance.hashCode())) * -2128831035;
            // The last misc field is xored with h before the final multiply, the same fold with
            // its operands swapped.
            miscHash = ((m.enableHighFreqGpsAndroid == null ? 0 : m.enableHighFreqGpsAndroid.hashCode()) ^ h) * -2128831035;
        }
        code = (code ^ miscHash) * -2128831035;
        code = (code ^ (this.experimentId == null ? 0 : this.experimentId.hashCode())) * -2128831035;
        code = (code ^ (this.schemaVersion == null ? 0 : this.schemaVersion.hashCode())) * -2128831035;

        int logHash;
        if (this.sdkLogConfig == null) {
            logHash = 0;
        } else {
            SdkLogConfig log = this.sdkLogConfig;
            int h = ((log.saveLevel == null ? 0 : log.saveLevel.hashCode()) ^ 16777619) * -2128831035;
            h = (h ^ (log.uploadLevel == null ? 0 : log.uploadLevel.hashCode())) * -2128831035;
            h = (h ^ (log.wifiStateCheck == null ? 0 : log.wifiStateCheck.hashCode())) * -2128831035;
            h = (h ^ (log.chargingStateCheck == null ? 0 : log.chargingStateCheck.hashCode())) * -2128831035;
            h = (h ^ (log.maxDirectorySize == null ? 0 : log.maxDirectorySize.hashCode())) * -2128831035;
            h = (h ^ (log.maxRetentionDays == null ? 0 : log.maxRetentionDays.hashCode())) * -2128831035;
            logHash = ((log.maxRetentionFiles == null ? 0 : log.maxRetentionFiles.hashCode()) ^ h) * -2128831035;
        }
        code = (code ^ logHash) * -2128831035;

        // Starts at 0 so a null datastoreConfig contributes 0; when present, the variable first
        // takes the hash of maxDefaultTripDataRetentionHours and is then folded with h.
        int datastoreHash = 0;
        if (this.datastoreConfig != null) {
            DatastoreConfig store = this.datastoreConfig;
            int h = (16777619 ^ (store.customDataTypesCleanupAndroid == null ? 0 : store.customDataTypesCleanupAndroid.hashCode())) * -2128831035;
            h = (h ^ (store.customDataTypesCleanupIos == null ? 0 : store.customDataTypesCleanupIos.hashCode())) * -2128831035;
            h = (h ^ (store.maxDefaultNonTripRetentionDays == null ? 0 : store.maxDefaultNonTripRetentionDays.hashCode())) * -2128831035;
            if (store.maxDefaultTripDataRetentionHours != null) {
                datastoreHash = store.maxDefaultTripDataRetentionHours.hashCode();
            }
            datastoreHash = (datastoreHash ^ h) * -2128831035;
        }
        // With every field null, each later step xors in 0, so the result is 16777619 multiplied
        // by -2128831035 nine times, wrapped to an int.
        return (code ^ datastoreHash) * -2128831035;
    }

    @Override
    public String toString() {
        // Prints all nine fields in id order under their wire names, showing "null" for absent
        // ones.
        StringBuilder sb = MessageUtil.newStringBuilder("SdkConfig{sdk_key=");
        sb.append(this.sdkKey2);
        sb.append(", trip_detection=");
        sb.append(this.tripDetection);
        sb.append(", event_detection=");
        sb.append(this.eventDetection);
        sb.append(", upload=");
        sb.append(this.upload);
        sb.append(", misc=");
        sb.append(this.misc);
        sb.append(", experiment_id=");
        sb.append(this.experimentId);
        sb.append(", schema_version=");
        sb.append(this.schemaVersion);
        sb.append(", sdk_log_config=");
        sb.append(this.sdkLogConfig);
        sb.append(", datastore_config=");
        sb.append(this.datastoreConfig);
        sb.append("}");
        return sb.toString();
    }
}
