/*
 * An immutable upload-settings record carried in the Thrift wire format. It holds the enabled data
 * types, per-type and debug upload settings, an event upload struct, several flags and a frequency
 * in minutes. The nested adapter reads a struct into a builder and builds it. It writes only the
 * non-null fields, in id order 1 to 11, followed by a stop marker. Builder defaults fill in any
 * field missing from the stream, and build wraps the three lists and the map in read-only views.
 * equals, hashCode and toString cover all eleven fields.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UploadSdkConfig {
    /**
     * One shared, stateless adapter instance. Callers use ADAPTER.read and ADAPTER.write, since
     * the adapter's constructor is private.
     */
    public static final Adapter<UploadSdkConfig, UploadSdkConfigBuilder> ADAPTER = new UploadSdkConfigAdapter();
    public final List<DataType> enabledTypes;
    /**
     * Keyed by DataType. An entry whose key number DataType.findByValue could not map never
     * reaches this map.
     */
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
     * between read and write.
     */
    private static final class UploadSdkConfigAdapter implements Adapter<UploadSdkConfig, UploadSdkConfigBuilder> {
        private UploadSdkConfigAdapter() {
        }

        /**
         * Reads one struct into the given builder and returns builder.build(). A field absent from
         * the stream keeps the builder's current value, so a reused builder must be reset first;
         * read(Protocol) passes in a fresh one. Fields may come in any order, and a repeated id
         * overwrites the earlier value.
         */
        public UploadSdkConfig read(Protocol protocol, UploadSdkConfigBuilder builder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                // Type code 0 is the stop marker that write emits through writeFieldStop. Seeing
                // it ends the struct and the loop.
                if (field.typeId == (byte) 0) {
                    protocol.readStructEnd();
                    return builder.build();
                }
                // arrayList and i are scratch variables that the list and map cases below all
                // reuse.
                List arrayList;
                int i;
                // Each case stores the value only if the type code matches. A mismatched type
                // code, like an unknown id, is handed to ProtocolUtil.skip and dropped.
                switch (field.fieldId) {
                    case (short) 1:
                        // Type code 15 is a Thrift list. The element type in its header is not
                        // checked, and every element is read as an i32.
                        if (field.typeId == (byte) 15) {
                            ListMetadata readListBegin = protocol.readListBegin();
                            arrayList = new ArrayList(readListBegin.size);
                            for (i = 0; i < readListBegin.size; i++) {
                                // Each element is an int, mapped through DataType.findByValue;
                                // integers unknown to it are dropped.
                                DataType dataType = DataType.findByValue(protocol.readI32());
                                if (dataType != null) {
                                    arrayList.add(dataType);
                                }
                            }
                            protocol.readListEnd();
                            // The finished list can be shorter than the header size. For example,
                            // a header of 4 with one unmapped number yields 3 entries.
                            builder.enabledTypes = arrayList;
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 2:
                        // Type code 2 is the Thrift bool type.
                        if (field.typeId == (byte) 2) {
                            builder.uploadAtEndOfTrip = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 3:
                        // Type code 8 is an i32. It replaces the builder's default of 60.
                        if (field.typeId == (byte) 8) {
                            builder.uploadFrequencyMinutes = protocol.readI32();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 4:
                        if (field.typeId == (byte) 2) {
                            builder.summaryOnly = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 5:
                        if (field.typeId == (byte) 2) {
                            builder.fullUploadOnAccident = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 6:
                        if (field.typeId == (byte) 2) {
                            builder.uploadOnlyOnWifi = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 7:
                        // Type code 13 is a Thrift map. The key and value types in its header are
                        // not checked: each entry is read as an i32 key followed by a
                        // DataTypeUploadConfig struct.
                        if (field.typeId == (byte) 13) {
                            MapMetadata readMapBegin = protocol.readMapBegin();
                            Map hashMap = new HashMap(readMapBegin.size);
                            for (i = 0; i < readMapBegin.size; i++) {
                                DataType dataType = DataType.findByValue(protocol.readI32());
                                // The value is read even when the key maps to null, because its
                                // bytes must be consumed to reach the next entry. Skipping that
                                // read would misalign every field after it. For example, 3 entries
                                // with one unknown key leave 2 entries in the map.
                                DataTypeUploadConfig dataTypeUploadConfig = DataTypeUploadConfig.ADAPTER.read(protocol);
                                if (dataType != null) {
                                    // A repeated key replaces the earlier entry, since HashMap.put
                                    // overwrites.
                                    hashMap.put(dataType, dataTypeUploadConfig);
                                }
                            }
                            protocol.readMapEnd();
                            // This replaces any map the builder already held rather than merging
                            // into it.
                            builder.enabledTypesConfig = hashMap;
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 8:
                        // A list whose elements are each read as a DataTypeUploadConfig struct.
                        // The header's element type is not checked.
                        if (field.typeId == (byte) 15) {
                            ListMetadata readListBegin2 = protocol.readListBegin();
                            arrayList = new ArrayList(readListBegin2.size);
                            for (i = 0; i < readListBegin2.size; i++) {
                                arrayList.add(DataTypeUploadConfig.ADAPTER.read(protocol));
                            }
                            protocol.readListEnd();
                            builder.enabledTypesUploadConfig = arrayList;
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case 9:
                        // Type code 2 is the Thrift bool type.
                        if (field.typeId == 2) {
                            builder.uploadRawDataOnFeedback = protocol.readBool();
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case (short) 10:
                        // A list whose elements are each read as a DebugDataTypeUploadConfig
                        // struct.
                        if (field.typeId == 15) {
                            ListMetadata readListBegin3 = protocol.readListBegin();
                            arrayList = new ArrayList(readListBegin3.size);
                            for (i = 0; i < readListBegin3.size; i++) {
                                arrayList.add(DebugDataTypeUploadConfig.ADAPTER.read(protocol));
                            }
                            protocol.readListEnd();
                            builder.enabledDebugDataTypesUploadConfig = arrayList;
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    case 11:
                        // Type code 12 is a nested struct, which EventDataUploadConfig's own
                        // adapter reads in full.
                        if (field.typeId == 12) {
                            builder.eventDataUploadConfig = EventDataUploadConfig.ADAPTER.read(protocol);
                            break;
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                            break;
                        }
                    default:
                        // Ids above 11, or below 1, are stepped over this way, so a stream
                        // carrying them still reads without failing.
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                // This is called after every field, including skipped ones, so begin and end calls
                // stay paired.
                protocol.readFieldEnd();
            }
        }

        @Override
        public void write(Protocol protocol, UploadSdkConfig uploadSdkConfig) throws IOException {
            protocol.writeStructBegin("UploadSdkConfig");
            if (uploadSdkConfig.enabledTypes != null) {
                protocol.writeFieldBegin("enabled_types", 1, (byte) 15);
                // Element type 8 (i32): each DataType is written as its value number, which read
                // turns back into a DataType through DataType.findByValue.
                protocol.writeListBegin((byte) 8, uploadSdkConfig.enabledTypes.size());
                for (DataType dataType : uploadSdkConfig.enabledTypes) {
                    protocol.writeI32(dataType.value);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (uploadSdkConfig.uploadAtEndOfTrip != null) {
                protocol.writeFieldBegin("upload_at_end_of_trip", 2, (byte) 2);
                MessageUtil.writeBoolean(uploadSdkConfig.uploadAtEndOfTrip, protocol);
            }
            if (uploadSdkConfig.uploadFrequencyMinutes != null) {
                protocol.writeFieldBegin("upload_frequency_minutes", 3, (byte) 8);
                protocol.writeI32(uploadSdkConfig.uploadFrequencyMinutes.intValue());
                protocol.writeFieldEnd();
            }
            if (uploadSdkConfig.summaryOnly != null) {
                protocol.writeFieldBegin("summary_only", 4, (byte) 2);
                MessageUtil.writeBoolean(uploadSdkConfig.summaryOnly, protocol);
            }
            if (uploadSdkConfig.fullUploadOnAccident != null) {
                protocol.writeFieldBegin("full_upload_on_accident", 5, (byte) 2);
                MessageUtil.writeBoolean(uploadSdkConfig.fullUploadOnAccident, protocol);
            }
            if (uploadSdkConfig.uploadOnlyOnWifi != null) {
                protocol.writeFieldBegin("upload_only_on_wifi", 6, (byte) 2);
                MessageUtil.writeBoolean(uploadSdkConfig.uploadOnlyOnWifi, protocol);
            }
            if (uploadSdkConfig.enabledTypesConfig != null) {
                protocol.writeFieldBegin("enabled_types_config", 7, (byte) 13);
                // The header records i32 keys (8), struct values (12) and the entry count. Each
                // key number is then written before its struct, which is the layout case 7 of read
                // expects. Entry order follows the map's own iteration order.
                protocol.writeMapBegin((byte) 8, (byte) 12, uploadSdkConfig.enabledTypesConfig.size());
                for (Map.Entry entry : uploadSdkConfig.enabledTypesConfig.entrySet()) {
                    DataType dataType2 = (DataType) entry.getKey();
                    DataTypeUploadConfig dataTypeUploadConfig = (DataTypeUploadConfig) entry.getValue();
                    protocol.writeI32(dataType2.value);
                    DataTypeUploadConfig.ADAPTER.write(protocol, dataTypeUploadConfig);
                }
                protocol.writeMapEnd();
                protocol.writeFieldEnd();
            }
            if (uploadSdkConfig.enabledTypesUploadConfig != null) {
                protocol.writeFieldBegin("enabled_types_upload_config", 8, (byte) 15);
                // The header records element type 12 (struct) and the current size. The loop must
                // then write exactly that many elements.
                protocol.writeListBegin((byte) 12, uploadSdkConfig.enabledTypesUploadConfig.size());
                for (DataTypeUploadConfig dataTypeUploadConfig2 : uploadSdkConfig.enabledTypesUploadConfig) {
                    DataTypeUploadConfig.ADAPTER.write(protocol, dataTypeUploadConfig2);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (uploadSdkConfig.uploadRawDataOnFeedback != null) {
                protocol.writeFieldBegin("upload_raw_data_on_feedback", 9, (byte) 2);
                MessageUtil.writeBoolean(uploadSdkConfig.uploadRawDataOnFeedback, protocol);
            }
            if (uploadSdkConfig.enabledDebugDataTypesUploadConfig != null) {
                protocol.writeFieldBegin("enabled_debug_data_types_upload_config", 10, (byte) 15);
                protocol.writeListBegin((byte) 12, uploadSdkConfig.enabledDebugDataTypesUploadConfig.size());
                for (DebugDataTypeUploadConfig debugDataTypeUploadConfig : uploadSdkConfig.enabledDebugDataTypesUploadConfig) {
                    DebugDataTypeUploadConfig.ADAPTER.write(protocol, debugDataTypeUploadConfig);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (uploadSdkConfig.eventDataUploadConfig != null) {
                // Written as a nested struct under type code 12, matching case 11 of read.
                protocol.writeFieldBegin("event_data_upload_config", 11, (byte) 12);
                EventDataUploadConfig.ADAPTER.write(protocol, uploadSdkConfig.eventDataUploadConfig);
                protocol.writeFieldEnd();
            }
            // The stop marker is what read's loop detects as type code 0.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public UploadSdkConfig read(Protocol protocol) throws IOException {
            // A fresh builder is used, so any field absent from the stream comes out as the
            // builder's default.
            return read(protocol, new UploadSdkConfigBuilder());
        }
    }

    /**
     * A mutable staging area used by read and by callers. The field initializers here and the
     * assignments in reset must give the same defaults, so a new builder and a reset builder
     * behave alike.
     */
    public static final class UploadSdkConfigBuilder implements StructBuilder<UploadSdkConfig> {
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

        /**
         * Each call makes a new instance from the builder's current values, and the builder stays
         * usable afterwards.
         */
        public UploadSdkConfig build() {
            return new UploadSdkConfig(this);
        }

        @Override
        public void reset() {
            this.enabledTypes = null;
            this.enabledTypesConfig = null;
            this.enabledTypesUploadConfig = null;
            this.enabledDebugDataTypesUploadConfig = null;
            this.eventDataUploadConfig = null;
            this.fullUploadOnAccident = Boolean.valueOf(false);
            this.summaryOnly = Boolean.valueOf(false);
            this.uploadAtEndOfTrip = Boolean.valueOf(true);
            this.uploadFrequencyMinutes = Integer.valueOf(60);
            this.uploadOnlyOnWifi = Boolean.valueOf(false);
            this.uploadRawDataOnFeedback = Boolean.valueOf(false);
        }
    }

    private UploadSdkConfig(UploadSdkConfigBuilder builder) {
        // Collections.unmodifiableList and unmodifiableMap wrap the builder's collections without
        // copying them. Later changes made through the builder therefore show up in this instance.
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
        // Each field is compared in a null-safe way: two nulls match, and otherwise the field's
        // own equals decides. Lists compare element by element in order, while the map compares
        // its entries regardless of order.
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
        boolean z = (this.enabledTypes == uploadSdkConfig.enabledTypes || (this.enabledTypes != null && this.enabledTypes.equals(uploadSdkConfig.enabledTypes))) && (this.uploadAtEndOfTrip == uploadSdkConfig.uploadAtEndOfTrip || (this.uploadAtEndOfTrip != null && this.uploadAtEndOfTrip.equals(uploadSdkConfig.uploadAtEndOfTrip))) && ((this.uploadFrequencyMinutes == uploadSdkConfig.uploadFrequencyMinutes || (this.uploadFrequencyMinutes != null && this.uploadFrequencyMinutes.equals(uploadSdkConfig.uploadFrequencyMinutes))) && ((this.summaryOnly == uploadSdkConfig.summaryOnly || (this.summaryOnly != null && this.summaryOnly.equals(uploadSdkConfig.summaryOnly))) && ((this.fullUploadOnAccident == uploadSdkConfig.fullUploadOnAccident || (this.fullUploadOnAccident != null && this.fullUploadOnAccident.equals(uploadSdkConfig.fullUploadOnAccident))) && ((this.uploadOnlyOnWifi == uploadSdkConfig.uploadOnlyOnWifi || (this.uploadOnlyOnWifi != null && this.uploadOnlyOnWifi.equals(uploadSdkConfig.uploadOnlyOnWifi))) && ((this.enabledTypesConfig == uploadSdkConfig.enabledTypesConfig || (this.enabledTypesConfig != null && this.enabledTypesConfig.equals(uploadSdkConfig.enabledTypesConfig))) && ((this.enabledTypesUploadConfig == uploadSdkConfig.enabledTypesUploadConfig || (this.enabledTypesUploadConfig != null && this.enabledTypesUploadConfig.equals(uploadSdkConfig.enabledTypesUploadConfig))) && ((this.uploadRawDataOnFeedback == uploadSdkConfig.uploadRawDataOnFeedback || (this.uploadRawDataOnFeedback != null && this.uploadRawDataOnFeedback.equals(uploadSdkConfig.uploadRawDataOnFeedback))) && (this.enabledDebugDataTypesUploadConfig == uploadSdkConfig.enabledDebugDataTypesUploadConfig || (this.enabledDebugDataTypesUploadConfig != null && this.enabledDebugDataTypesUploadConfig.equals(uploadSdkConfig.enabledDebugDataTypesUploadConfig))))))))));
        if (z) {
            return this.eventDataUploadConfig == uploadSdkConfig.eventDataUploadConfig || (this.eventDataUploadConfig != null && this.eventDataUploadConfig.equals(uploadSdkConfig.eventDataUploadConfig));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds in each field in wire order 1 to 11. The field's hash is xored into the running
        // value, which is then multiplied by a fixed constant, with int overflow wrapping. A null
        // field contributes 0. Because equals compares the same eleven fields with their own
        // equals, equal instances get equal hashes.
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
        // The labels use the snake_case wire field names, not the Java field names.
        return new StringBuilder().append("UploadSdkConfig{").append("enabled_types=").append(this.enabledTypes).append(", ").append("upload_at_end_of_trip=").append(this.uploadAtEndOfTrip).append(", ").append("upload_frequency_minutes=").append(this.uploadFrequencyMinutes).append(", ").append("summary_only=").append(this.summaryOnly).append(", ").append("full_upload_on_accident=").append(this.fullUploadOnAccident).append(", ").append("upload_only_on_wifi=").append(this.uploadOnlyOnWifi).append(", ").append("enabled_types_config=").append(this.enabledTypesConfig).append(", ").append("enabled_types_upload_config=").append(this.enabledTypesUploadConfig).append(", ").append("upload_raw_data_on_feedback=").append(this.uploadRawDataOnFeedback).append(", ").append("enabled_debug_data_types_upload_config=").append(this.enabledDebugDataTypesUploadConfig).append(", ").append("event_data_upload_config=").append(this.eventDataUploadConfig).append("}").toString();
    }
}
