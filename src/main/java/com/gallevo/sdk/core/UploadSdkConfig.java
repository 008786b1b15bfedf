package com.gallevo.sdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable upload settings. Each field is null when it was never set. The list and map fields are
 * unmodifiable views over the builder's collections.
 */
public final class UploadSdkConfig {
    public static final d.j.a.a<UploadSdkConfig, UploadSdkConfigBuilder> ADAPTER = new UploadSdkConfigAdapter();
    public final List<DataType> enabledTypes;
    public final Map<DataType, DataTypeUploadConfig> enabledTypesConfig;
    public final List<DataTypeUploadConfig> enabledTypesUploadConfig;
    public final List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig;
    public final EventDataUploadConfig eventDataUploadConfig;
    public final Boolean fullUploadOnAccident;
    public final Boolean summaryOnly;
    public final Boolean uploadAtEndOfTrip;
    public final Integer uploadFrequencyMinutes;
    public final Boolean uploadOnlyOnWifi;
    public final Boolean uploadRawDataOnFeedback;

    /**
     * Reads and writes UploadSdkConfig. The field ids 1 to 11 and their type codes must match
     * between readFrom and a.
     */
    private static final class UploadSdkConfigAdapter implements d.j.a.a<UploadSdkConfig, UploadSdkConfigBuilder> {
        private UploadSdkConfigAdapter() {
        }

        /**
         * Fills the builder until type code 0. Fields that are absent keep the builder defaults:
         * upload at end of trip, every 60 minutes, and false for the other booleans. The
         * collections and the event config have no default and stay null.
         */
        public UploadSdkConfig readFrom(d.j.a.c.f_2 protocol, UploadSdkConfigBuilder builder) {
            protocol.k0();
            while (true) {
                d.j.a.c.b_2 field = protocol.i();
                if (field.b == (byte) 0) {
                    protocol.n0();
                    return builder.build();
                }
                List arrayList;
                int i;
                // Each case stores the value only if the type code matches. A mismatched type
                // code, like an unknown id, is handed to d.j.a.e.a.a and dropped.
                switch (field.c) {
                    case (short) 1:
                        if (field.b == (byte) 15) {
                            d.j.a.c.d_2 readListBegin = protocol.Q();
                            arrayList = new ArrayList(readListBegin.b);
                            for (i = 0; i < readListBegin.b; i++) {
                                // Each element is an int, mapped through DataType.findByValue.
                                arrayList.add(DataType.findByValue(protocol.E()));
                            }
                            protocol.S();
                            builder.enabledTypes = arrayList;
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case (short) 2:
                        if (field.b == (byte) 2) {
                            builder.uploadAtEndOfTrip = protocol.d();
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case (short) 3:
                        if (field.b == (byte) 8) {
                            builder.uploadFrequencyMinutes = protocol.E();
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case (short) 4:
                        if (field.b == (byte) 2) {
                            builder.summaryOnly = protocol.d();
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case (short) 5:
                        if (field.b == (byte) 2) {
                            builder.fullUploadOnAccident = protocol.d();
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case (short) 6:
                        if (field.b == (byte) 2) {
                            builder.uploadOnlyOnWifi = protocol.d();
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case (short) 7:
                        if (field.b == (byte) 13) {
                            d.j.a.c.e_2 readMapBegin = protocol.V();
                            // The map is sized from the declared entry count, then that many key
                            // and value pairs are read. A key that repeats overwrites the earlier
                            // value in the HashMap, so the map can end up smaller than the count.
                            Map hashMap = new HashMap(readMapBegin.c);
                            for (i = 0; i < readMapBegin.c; i++) {
                                hashMap.put(DataType.findByValue(protocol.E()), DataTypeUploadConfig.ADAPTER.b(protocol));
                            }
                            protocol.b0();
                            builder.enabledTypesConfig = hashMap;
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case (short) 8:
                        if (field.b == (byte) 15) {
                            d.j.a.c.d_2 readListBegin2 = protocol.Q();
                            arrayList = new ArrayList(readListBegin2.b);
                            for (i = 0; i < readListBegin2.b; i++) {
                                arrayList.add(DataTypeUploadConfig.ADAPTER.b(protocol));
                            }
                            protocol.S();
                            builder.enabledTypesUploadConfig = arrayList;
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    // Cases 9 and 11 use plain int literals, where the others use short casts.
                    // They compare the same way.
                    case 9:
                        if (field.b == 2) {
                            builder.uploadRawDataOnFeedback = protocol.d();
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case (short) 10:
                        if (field.b == 15) {
                            d.j.a.c.d_2 readListBegin3 = protocol.Q();
                            arrayList = new ArrayList(readListBegin3.b);
                            for (i = 0; i < readListBegin3.b; i++) {
                                arrayList.add(DebugDataTypeUploadConfig.ADAPTER.b(protocol));
                            }
                            protocol.S();
                            builder.enabledDebugDataTypesUploadConfig = arrayList;
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    case 11:
                        if (field.b == 12) {
                            // A nested struct, read by its own adapter and stored whole.
                            builder.eventDataUploadConfig = EventDataUploadConfig.ADAPTER.b(protocol);
                            break;
                        } else {
                            d.j.a.e.a.a(protocol, field.b);
                            break;
                        }
                    default:
                        d.j.a.e.a.a(protocol, field.b);
                        break;
                }
                // Runs after every field, whether it was stored or not.
                protocol.k();
            }
        }

        @Override
        public void a(d.j.a.c.f_2 protocol, UploadSdkConfig uploadSdkConfig) {
            protocol.E0("UploadSdkConfig");
            if (uploadSdkConfig.enabledTypes != null) {
                protocol.u0("enabled_types", 1, (byte) 15);
                // Element type 8 is written, matching the int elements that the reader maps
                // through DataType.
                protocol.z0((byte) 8, uploadSdkConfig.enabledTypes.size());
                for (DataType dataType : uploadSdkConfig.enabledTypes) {
                    protocol.y0(dataType.value);
                }
                protocol.A0();
                protocol.v0();
            }
            if (uploadSdkConfig.uploadAtEndOfTrip != null) {
                protocol.u0("upload_at_end_of_trip", 2, (byte) 2);
                StringBuilders.writeBoolean(uploadSdkConfig.uploadAtEndOfTrip, protocol);
            }
            if (uploadSdkConfig.uploadFrequencyMinutes != null) {
                protocol.u0("upload_frequency_minutes", 3, (byte) 8);
                protocol.y0(uploadSdkConfig.uploadFrequencyMinutes.intValue());
                protocol.v0();
            }
            if (uploadSdkConfig.summaryOnly != null) {
                protocol.u0("summary_only", 4, (byte) 2);
                StringBuilders.writeBoolean(uploadSdkConfig.summaryOnly, protocol);
            }
            if (uploadSdkConfig.fullUploadOnAccident != null) {
                protocol.u0("full_upload_on_accident", 5, (byte) 2);
                StringBuilders.writeBoolean(uploadSdkConfig.fullUploadOnAccident, protocol);
            }
            if (uploadSdkConfig.uploadOnlyOnWifi != null) {
                protocol.u0("upload_only_on_wifi", 6, (byte) 2);
                StringBuilders.writeBoolean(uploadSdkConfig.uploadOnlyOnWifi, protocol);
            }
            if (uploadSdkConfig.enabledTypesConfig != null) {
                protocol.u0("enabled_types_config", 7, (byte) 13);
                // Key type 8 and value type 12 are written, followed by the entry count. Each
                // entry is written as a key followed by its value struct, in the map's iteration
                // order.
                protocol.B0((byte) 8, (byte) 12, uploadSdkConfig.enabledTypesConfig.size());
                for (Map.Entry entry : uploadSdkConfig.enabledTypesConfig.entrySet()) {
                    DataType dataType2 = (DataType) entry.getKey();
                    DataTypeUploadConfig dataTypeUploadConfig = (DataTypeUploadConfig) entry.getValue();
                    // A null key in the map would fail here, because .value is read from it.
                    protocol.y0(dataType2.value);
                    DataTypeUploadConfig.ADAPTER.a(protocol, dataTypeUploadConfig);
                }
                protocol.C0();
                protocol.v0();
            }
            if (uploadSdkConfig.enabledTypesUploadConfig != null) {
                protocol.u0("enabled_types_upload_config", 8, (byte) 15);
                protocol.z0((byte) 12, uploadSdkConfig.enabledTypesUploadConfig.size());
                for (DataTypeUploadConfig dataTypeUploadConfig2 : uploadSdkConfig.enabledTypesUploadConfig) {
                    DataTypeUploadConfig.ADAPTER.a(protocol, dataTypeUploadConfig2);
                }
                protocol.A0();
                protocol.v0();
            }
            if (uploadSdkConfig.uploadRawDataOnFeedback != null) {
                protocol.u0("upload_raw_data_on_feedback", 9, (byte) 2);
                StringBuilders.writeBoolean(uploadSdkConfig.uploadRawDataOnFeedback, protocol);
            }
            if (uploadSdkConfig.enabledDebugDataTypesUploadConfig != null) {
                protocol.u0("enabled_debug_data_types_upload_config", 10, (byte) 15);
                protocol.z0((byte) 12, uploadSdkConfig.enabledDebugDataTypesUploadConfig.size());
                for (DebugDataTypeUploadConfig debugDataTypeUploadConfig : uploadSdkConfig.enabledDebugDataTypesUploadConfig) {
                    DebugDataTypeUploadConfig.ADAPTER.a(protocol, debugDataTypeUploadConfig);
                }
                protocol.A0();
                protocol.v0();
            }
            if (uploadSdkConfig.eventDataUploadConfig != null) {
                protocol.u0("event_data_upload_config", 11, (byte) 12);
                EventDataUploadConfig.ADAPTER.a(protocol, uploadSdkConfig.eventDataUploadConfig);
                protocol.v0();
            }
            // Closes the field sequence before the struct end.
            protocol.w0();
            protocol.F0();
        }

        @Override
        public UploadSdkConfig b(d.j.a.c.f_2 protocol) {
            return readFrom(protocol, new UploadSdkConfigBuilder());
        }
    }

    /**
     * Mutable staging object for UploadSdkConfig. It is turned into an immutable instance by
     * build.
     */
    public static final class UploadSdkConfigBuilder {
        public List<DataType> enabledTypes;
        public Map<DataType, DataTypeUploadConfig> enabledTypesConfig;
        public List<DataTypeUploadConfig> enabledTypesUploadConfig;
        public List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig;
        public EventDataUploadConfig eventDataUploadConfig;
        public Boolean fullUploadOnAccident = Boolean.valueOf(false);
        public Boolean summaryOnly = Boolean.valueOf(false);
        public Boolean uploadAtEndOfTrip = Boolean.valueOf(true);
        public Integer uploadFrequencyMinutes = Integer.valueOf(60);
        public Boolean uploadOnlyOnWifi = Boolean.valueOf(false);
        public Boolean uploadRawDataOnFeedback = Boolean.valueOf(false);

        public UploadSdkConfig build() {
            return new UploadSdkConfig(this);
        }
    }

    /**
     * The collections are wrapped, not copied, so changes made through the builder after build
     * show through. A null stays null.
     */
    private UploadSdkConfig(UploadSdkConfigBuilder builder) {
        this.enabledTypes = builder.enabledTypes == null ? null : Collections.unmodifiableList(builder.enabledTypes);
        this.uploadAtEndOfTrip = builder.uploadAtEndOfTrip;
        this.uploadFrequencyMinutes = builder.uploadFrequencyMinutes;
        this.summaryOnly = builder.summaryOnly;
        this.fullUploadOnAccident = builder.fullUploadOnAccident;
        this.uploadOnlyOnWifi = builder.uploadOnlyOnWifi;
        this.enabledTypesConfig = builder.enabledTypesConfig == null ? null : Collections.unmodifiableMap(builder.enabledTypesConfig);
        this.enabledTypesUploadConfig = builder.enabledTypesUploadConfig == null ? null : Collections.unmodifiableList(builder.enabledTypesUploadConfig);
        this.uploadRawDataOnFeedback = builder.uploadRawDataOnFeedback;
        this.enabledDebugDataTypesUploadConfig = builder.enabledDebugDataTypesUploadConfig != null ? Collections.unmodifiableList(builder.enabledDebugDataTypesUploadConfig) : null;
        this.eventDataUploadConfig = builder.eventDataUploadConfig;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof UploadSdkConfig)) {
            return false;
        }
        UploadSdkConfig uploadSdkConfig = (UploadSdkConfig) obj;
        // Compares each field null-safely in wire order. The last field, eventDataUploadConfig, is
        // checked separately below.
        boolean z = (this.enabledTypes == uploadSdkConfig.enabledTypes || (this.enabledTypes != null && this.enabledTypes.equals(uploadSdkConfig.enabledTypes))) && (this.uploadAtEndOfTrip == uploadSdkConfig.uploadAtEndOfTrip || (this.uploadAtEndOfTrip != null && this.uploadAtEndOfTrip.equals(uploadSdkConfig.uploadAtEndOfTrip))) && ((this.uploadFrequencyMinutes == uploadSdkConfig.uploadFrequencyMinutes || (this.uploadFrequencyMinutes != null && this.uploadFrequencyMinutes.equals(uploadSdkConfig.uploadFrequencyMinutes))) && ((this.summaryOnly == uploadSdkConfig.summaryOnly || (this.summaryOnly != null && this.summaryOnly.equals(uploadSdkConfig.summaryOnly))) && ((this.fullUploadOnAccident == uploadSdkConfig.fullUploadOnAccident || (this.fullUploadOnAccident != null && this.fullUploadOnAccident.equals(uploadSdkConfig.fullUploadOnAccident))) && ((this.uploadOnlyOnWifi == uploadSdkConfig.uploadOnlyOnWifi || (this.uploadOnlyOnWifi != null && this.uploadOnlyOnWifi.equals(uploadSdkConfig.uploadOnlyOnWifi))) && ((this.enabledTypesConfig == uploadSdkConfig.enabledTypesConfig || (this.enabledTypesConfig != null && this.enabledTypesConfig.equals(uploadSdkConfig.enabledTypesConfig))) && ((this.enabledTypesUploadConfig == uploadSdkConfig.enabledTypesUploadConfig || (this.enabledTypesUploadConfig != null && this.enabledTypesUploadConfig.equals(uploadSdkConfig.enabledTypesUploadConfig))) && ((this.uploadRawDataOnFeedback == uploadSdkConfig.uploadRawDataOnFeedback || (this.uploadRawDataOnFeedback != null && this.uploadRawDataOnFeedback.equals(uploadSdkConfig.uploadRawDataOnFeedback))) && (this.enabledDebugDataTypesUploadConfig == uploadSdkConfig.enabledDebugDataTypesUploadConfig || (this.enabledDebugDataTypesUploadConfig != null && this.enabledDebugDataTypesUploadConfig.equals(uploadSdkConfig.enabledDebugDataTypesUploadConfig))))))))));
        if (z) {
            return this.eventDataUploadConfig == uploadSdkConfig.eventDataUploadConfig || (this.eventDataUploadConfig != null && this.eventDataUploadConfig.equals(uploadSdkConfig.eventDataUploadConfig));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds each field into the hash in wire order, with 0 for null. The multiply overflows
        // and wraps silently. Keep it consistent with equals if fields change.
        int i = ((this.enabledTypes == null ? 0 : this.enabledTypes.hashCode()) ^ 0x1000193) * -2128831035;
        i = (i ^ (this.uploadAtEndOfTrip == null ? 0 : this.uploadAtEndOfTrip.hashCode())) * -2128831035;
        i = (i ^ (this.uploadFrequencyMinutes == null ? 0 : this.uploadFrequencyMinutes.hashCode())) * -2128831035;
        i = (i ^ (this.summaryOnly == null ? 0 : this.summaryOnly.hashCode())) * -2128831035;
        i = (i ^ (this.fullUploadOnAccident == null ? 0 : this.fullUploadOnAccident.hashCode())) * -2128831035;
        i = (i ^ (this.uploadOnlyOnWifi == null ? 0 : this.uploadOnlyOnWifi.hashCode())) * -2128831035;
        i = (i ^ (this.enabledTypesConfig == null ? 0 : this.enabledTypesConfig.hashCode())) * -2128831035;
        i = (i ^ (this.enabledTypesUploadConfig == null ? 0 : this.enabledTypesUploadConfig.hashCode())) * -2128831035;
        i = (i ^ (this.uploadRawDataOnFeedback == null ? 0 : this.uploadRawDataOnFeedback.hashCode())) * -2128831035;
        i = (i ^ (this.enabledDebugDataTypesUploadConfig == null ? 0 : this.enabledDebugDataTypesUploadConfig.hashCode())) * -2128831035;
        return (i ^ (this.eventDataUploadConfig == null ? 0 : this.eventDataUploadConfig.hashCode())) * -2128831035;
    }

    @Override
    public String toString() {
        // Prints the wire names rather than the Java field names.
        return new StringBuilder().append("UploadSdkConfig{").append("enabled_types=").append(this.enabledTypes).append(", ").append("upload_at_end_of_trip=").append(this.uploadAtEndOfTrip).append(", ").append("upload_frequency_minutes=").append(this.uploadFrequencyMinutes).append(", ").append("summary_only=").append(this.summaryOnly).append(", ").append("full_upload_on_accident=").append(this.fullUploadOnAccident).append(", ").append("upload_only_on_wifi=").append(this.uploadOnlyOnWifi).append(", ").append("enabled_types_config=").append(this.enabledTypesConfig).append(", ").append("enabled_types_upload_config=").append(this.enabledTypesUploadConfig).append(", ").append("upload_raw_data_on_feedback=").append(this.uploadRawDataOnFeedback).append(", ").append("enabled_debug_data_types_upload_config=").append(this.enabledDebugDataTypesUploadConfig).append(", ").append("event_data_upload_config=").append(this.eventDataUploadConfig).append("}").toString();
    }
}
