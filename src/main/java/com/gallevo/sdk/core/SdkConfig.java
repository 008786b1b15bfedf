package com.gallevo.sdk.core;

/**
 * Immutable value holding the SDK configuration; nullable fields mean absent, and the serialized
 * struct name is "SdkConfig".
 */
public final class SdkConfig {
    /**
     * Shared stateless adapter that writes this struct to a protocol and reads it back through
     * SdkConfigBuilder.
     */
    public static final d.j.a.a<SdkConfig, SdkConfigBuilder> ADAPTER = new SdkConfigAdapter((Marker) null);
    public final DatastoreConfig datastoreConfig;
    public final EventDetectionSdkConfig eventDetection;
    public final String experimentId;
    public final MiscSdkConfig misc;
    public final String sdkKey2;
    public final SdkLogConfig sdkLogConfig;
    public final Integer schemaVersion;
    public final AutoStartConfig tripDetection;
    public final UploadSdkConfig upload;

    /**
     * Only passed as an unused argument to constructors; every call site shown passes null.
     */
    public static final class Marker {
    }

    private static final class SdkConfigAdapter implements d.j.a.a {
        public SdkConfigAdapter(Marker marker) {
        }

        @Override
        public void a(d.j.a.c.f_2 protocol, Object o) {
            SdkConfig struct = (SdkConfig) o;
            protocol.E0("SdkConfig");
            if (struct.sdkKey2 != null) {
                // Field 1 uses type code 11, the same code the reader accepts for strings;
                // changing an id or type code here breaks reading data that was already written.
                protocol.u0("sdk_key", 1, (byte) 11);
                protocol.D0(struct.sdkKey2);
                protocol.v0();
            }
            if (struct.tripDetection != null) {
                // Type code 12 marks a nested struct, written by that type's own adapter between
                // the field begin and end calls.
                protocol.u0("trip_detection", 2, (byte) 12);
                AutoStartConfig.ADAPTER.a(protocol, struct.tripDetection);
                protocol.v0();
            }
            if (struct.eventDetection != null) {
                protocol.u0("event_detection", 3, (byte) 12);
                EventDetectionSdkConfig.ADAPTER.a(protocol, struct.eventDetection);
                protocol.v0();
            }
            if (struct.upload != null) {
                protocol.u0("upload", 4, (byte) 12);
                UploadSdkConfig.ADAPTER.a(protocol, struct.upload);
                protocol.v0();
            }
            if (struct.misc != null) {
                protocol.u0("misc", 5, (byte) 12);
                MiscSdkConfig.ADAPTER.a(protocol, struct.misc);
                protocol.v0();
            }
            if (struct.experimentId != null) {
                protocol.u0("experiment_id", 6, (byte) 11);
                protocol.D0(struct.experimentId);
                protocol.v0();
            }
            if (struct.schemaVersion != null) {
                // Type code 8 matches the integer read in case 7 of read().
                protocol.u0("schema_version", 7, (byte) 8);
                protocol.y0(struct.schemaVersion);
                protocol.v0();
            }
            if (struct.sdkLogConfig != null) {
                protocol.u0("sdk_log_config", 8, (byte) 12);
                SdkLogConfig.ADAPTER.a(protocol, struct.sdkLogConfig);
                protocol.v0();
            }
            if (struct.datastoreConfig != null) {
                protocol.u0("datastore_config", 9, (byte) 12);
                DatastoreConfig.ADAPTER.a(protocol, struct.datastoreConfig);
                protocol.v0();
            }
            // The stop marker must come before the struct end; read() loops until it sees a field
            // whose type byte is 0.
            protocol.w0();
            protocol.F0();
        }

        @Override
        public Object b(d.j.a.c.f_2 protocol) {
            return read(protocol, new SdkConfigBuilder());
        }

        /**
         * Reads fields until the stop marker, so any field order is accepted. Unknown ids, and
         * known ids sent with an unexpected type code, are skipped rather than failing, so extra
         * fields are tolerated. A repeated id overwrites the earlier value. Missing fields stay
         * null in the built object.
         */
        public SdkConfig read(d.j.a.c.f_2 protocol, SdkConfigBuilder builder) {
            protocol.k0();
            while (true) {
                d.j.a.c.b_2 field = protocol.i();
                byte b = field.b;
                // Type byte 0 is the stop marker that ends the struct.
                if (b != (byte) 0) {
                    switch (field.c) {
                        case (short) 1:
                            if (b == (byte) 11) {
                                builder.sdkKey = protocol.h0();
                                break;
                            }
                            // Wrong type for a known id: skip the value so the stream stays
                            // aligned for the next field.
                            d.j.a.e.a.a(protocol, b);
                            break;
                        case (short) 2:
                            if (b == (byte) 12) {
                                builder.tripDetection = AutoStartConfig.ADAPTER.b(protocol);
                                break;
                            }
                            d.j.a.e.a.a(protocol, b);
                            break;
                        case (short) 3:
                            if (b == (byte) 12) {
                                builder.eventDetection = EventDetectionSdkConfig.ADAPTER.b(protocol);
                                break;
                            }
                            d.j.a.e.a.a(protocol, b);
                            break;
                        case (short) 4:
                            if (b == (byte) 12) {
                                builder.upload = UploadSdkConfig.ADAPTER.b(protocol);
                                break;
                            }
                            d.j.a.e.a.a(protocol, b);
                            break;
                        case (short) 5:
                            if (b == (byte) 12) {
                                builder.misc = MiscSdkConfig.ADAPTER.b(protocol);
                                break;
                            }
                            d.j.a.e.a.a(protocol, b);
                            break;
                        case (short) 6:
                            if (b == (byte) 11) {
                                builder.experimentId = protocol.h0();
                                break;
                            }
                            d.j.a.e.a.a(protocol, b);
                            break;
                        case (short) 7:
                            if (b == (byte) 8) {
                                builder.schemaVersion = protocol.E();
                                break;
                            }
                            d.j.a.e.a.a(protocol, b);
                            break;
                        case (short) 8:
                            if (b == (byte) 12) {
                                builder.sdkLogConfig = SdkLogConfig.ADAPTER.b(protocol);
                                break;
                            }
                            d.j.a.e.a.a(protocol, b);
                            break;
                        case (short) 9:
                            if (b == (byte) 12) {
                                builder.datastoreConfig = DatastoreConfig.ADAPTER.b(protocol);
                                break;
                            }
                            d.j.a.e.a.a(protocol, b);
                            break;
                        default:
                            d.j.a.e.a.a(protocol, b);
                            break;
                    }
                    // Closes every field after it is read or skipped, before the next field header
                    // is read.
                    protocol.k();
                } else {
                    protocol.n0();
                    return builder.build();
                }
            }
        }
    }

    /**
     * Mutable staging object filled by read(); build() copies its fields into a new SdkConfig, so
     * later changes to the builder do not affect that instance.
     */
    public static final class SdkConfigBuilder {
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

        public SdkConfig build() {
            return new SdkConfig(this, null);
        }
    }

    public SdkConfig(SdkConfigBuilder builder, Marker marker) {
        // The builder field sdkKey is stored as sdkKey2; both refer to the "sdk_key" wire field.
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

    public void writeTo(d.j.a.c.f_2 protocol) {
        ADAPTER.a(protocol, this);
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
        if (this.sdkKey2 == that.sdkKey2 || (this.sdkKey2 != null && this.sdkKey2.equals(that.sdkKey2))) {
            if (this.tripDetection == that.tripDetection || (this.tripDetection != null && this.tripDetection.equals(that.tripDetection))) {
                if (this.eventDetection == that.eventDetection || (this.eventDetection != null && this.eventDetection.equals(that.eventDetection))) {
                    if (this.upload == that.upload || (this.upload != null && this.upload.equals(that.upload))) {
                        if (this.misc == that.misc || (this.misc != null && this.misc.equals(that.misc))) {
                            if (this.experimentId == that.experimentId || (this.experimentId != null && this.experimentId.equals(that.experimentId))) {
                                if (this.schemaVersion == that.schemaVersion || (this.schemaVersion != null && this.schemaVersion.equals(that.schemaVersion))) {
                                    if (this.sdkLogConfig == that.sdkLogConfig || (this.sdkLogConfig != null && this.sdkLogConfig.equals(that.sdkLogConfig))) {
                                        // For the last field, the same reference, including both
                                        // null, keeps z true; otherwise only a non-null equal
                                        // value does.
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
        // Each step XORs in a field hash and multiplies by -2128831035; each nested struct starts
        // from 16777619, and null fields contribute 0. Field order changes the result, so adding a
        // field changes every hash.
        int code = ((this.sdkKey2 == null ? 0 : this.sdkKey2.hashCode()) ^ 16777619) * -2128831035;

        int tripHash;
        if (this.tripDetection == null) {
            tripHash = 0;
        } else {
            // The nested AutoStartConfig hash is computed inline here rather than by calling its
            // hashCode, so it must be updated by hand when that type gains fields.
            AutoStartConfig trip = this.tripDetection;
            int h = ((trip.enabled == null ? 0 : trip.enabled.hashCode()) ^ 16777619) * -2128831035;
            h = (h ^ (trip.startOnBluetooth == null ? 0 : trip.startOnBluetooth.hashCode())) * -2128831035;
            h = (h ^ (trip.stopOnBluetooth == null ? 0 : trip.stopOnBluetooth.hashCode())) * -2128831035;
            h = (h ^ (trip.delaySeconds == null ? 0 : trip.delaySeconds.hashCode())) * -2128831035;
            h = (h ^ (trip.mode == null ? 0 : trip.mode.hashCode())) * -2128831035;
            h = (h ^ (trip.primaryCheck == null ? 0 : trip.primaryCheck.hashCode())) * -2128831035;
            h = (h ^ (trip.secondaryCheck == null ? 0 : trip.secondaryCheck.hashCode())) * -2128831035;
            int fallbackHash;
            if (trip.fallbackConfig == null) {
                fallbackHash = 0;
            } else {
                fallbackHash = ((trip.fallbackConfig.enabled == null ? 0 : trip.fallbackConfig.enabled.hashCode()) ^ 16777619) * -2128831035;
                fallbackHash = ((trip.fallbackConfig.active == null ? 0 : trip.fallbackConfig.active.hashCode()) ^ fallbackHash) * -2128831035;
            }
            // The nested fallback hash is folded into the trip hash last.
            tripHash = (fallbackHash ^ h) * -2128831035;
        }
        code = (code ^ tripHash) * -2128831035;

        int eventHash;
        if (this.eventDetection == null) {
            eventHash = 0;
        } else {
            EventDetectionSdkConfig event = this.eventDetection;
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

        int datastoreHash = 0;
        if (this.datastoreConfig != null) {
            DatastoreConfig store = this.datastoreConfig;
            // Here the seed is the left operand of the XOR, which gives the same result as the
            // other blocks.
            int h = (16777619 ^ (store.customDataTypesCleanupAndroid == null ? 0 : store.customDataTypesCleanupAndroid.hashCode())) * -2128831035;
            h = (h ^ (store.customDataTypesCleanupIos == null ? 0 : store.customDataTypesCleanupIos.hashCode())) * -2128831035;
            h = (h ^ (store.maxDefaultNonTripRetentionDays == null ? 0 : store.maxDefaultNonTripRetentionDays.hashCode())) * -2128831035;
            // maxDefaultTripDataRetentionHours is folded in last; when it is null the block still
            // folds in 0.
            if (store.maxDefaultTripDataRetentionHours != null) {
                datastoreHash = store.maxDefaultTripDataRetentionHours.hashCode();
            }
            datastoreHash = (datastoreHash ^ h) * -2128831035;
        }
        return (code ^ datastoreHash) * -2128831035;
    }

    @Override
    public String toString() {
        // Labels use the wire field names rather than the Java field names.
        StringBuilder sb = StringBuilders.of("SdkConfig{sdk_key=");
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
