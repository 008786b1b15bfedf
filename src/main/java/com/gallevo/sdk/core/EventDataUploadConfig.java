/*
 * Describes which upload types are enabled and which event detector ids apply, as a Thrift struct
 * with two optional lists. AccidentConfig's pattern is followed: EventDataUploadConfigBuilder
 * collects values, build hands them to the private constructor, and ADAPTER encodes and decodes
 * over a Thrifty Protocol. Upload-type elements go through DataTypeUploadConfig.ADAPTER, and
 * detector ids are plain strings. The builder's lists default to null, so a list absent from the
 * input stays null after decoding, while an empty list in the input becomes an empty list.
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

public final class EventDataUploadConfig {


    /**
     * Read-only view of the builder's list, or null when the builder had none.
     */
    public final List<DataTypeUploadConfig> enabledUploadTypes;

    public final List<String> eventDetectorIds;

    private EventDataUploadConfig(final EventDataUploadConfigBuilder builder) {
        // Collections.unmodifiableList wraps rather than copies, so later changes to the builder's
        // list, such as adding an element, still show through this field.
        this.enabledUploadTypes = EventDataUploadConfigBuilder.getEnabledUploadTypes(builder) == null ? null : Collections.unmodifiableList(EventDataUploadConfigBuilder.getEnabledUploadTypes(builder));
        this.eventDetectorIds = EventDataUploadConfigBuilder.getEventDetectorIds(builder) != null ? Collections.unmodifiableList(EventDataUploadConfigBuilder.getEventDetectorIds(builder)) : null;
    }



    /**
     * Shared codec instance; the adapter class has no fields, so one instance serves every call.
     */
    public static final Adapter<EventDataUploadConfig, EventDataUploadConfigBuilder> ADAPTER = new EventDataUploadConfigAdapter();

    private static final class EventDataUploadConfigAdapter implements Adapter<EventDataUploadConfig, EventDataUploadConfigBuilder> {
        public EventDataUploadConfigAdapter() {
        }

        /**
         * Writes field 1 as a list (type 15) of structs (type 12) and field 2 as a list of strings
         * (type 11). Unlike the boolean path in AccidentConfig, this method closes each field with
         * writeFieldEnd itself, after writeListEnd. A null list is left out entirely, whereas an
         * empty list is written with size 0.
         */
        public void write(Protocol  protocol, EventDataUploadConfig struct) throws IOException {
            protocol.writeStructBegin("EventDataUploadConfig");
            if (struct.enabledUploadTypes != null) {
                protocol.writeFieldBegin("enabled_upload_types", (short) 1, (byte) 15);
                // Element type and count go first so a reader can pre-size its list and know how
                // many elements follow.
                protocol.writeListBegin((byte) 12, struct.enabledUploadTypes.size());
                for (DataTypeUploadConfig uploadType : struct.enabledUploadTypes) {
                    // Each element is written by the nested struct's own adapter, so its encoding
                    // follows DataTypeUploadConfig.
                    DataTypeUploadConfig.ADAPTER.write(protocol, uploadType);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            if (struct.eventDetectorIds != null) {
                protocol.writeFieldBegin("event_detector_ids", (short) 2, (byte) 15);
                protocol.writeListBegin((byte) 11, struct.eventDetectorIds.size());
                for (String detectorId : struct.eventDetectorIds) {
                    protocol.writeString(detectorId);
                }
                protocol.writeListEnd();
                protocol.writeFieldEnd();
            }
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        public EventDataUploadConfig read(Protocol  protocol) throws IOException {
            return read(protocol, new EventDataUploadConfigBuilder());
        }

        /**
         * Reads fields until the stop marker (type 0), then builds. A known id with a non-list
         * type, or an unknown id, is skipped. If a field id appears twice, the later list replaces
         * the earlier one in the builder. As with AccidentConfig, the supplied builder is not
         * reset, so fields the input omits keep whatever the builder already held.
         */
        public EventDataUploadConfig read(Protocol  protocol, EventDataUploadConfigBuilder _eventdatauploadconfigbuilder) throws IOException {
            protocol.readStructBegin();
            while (true) {
                FieldMetadata  _metadata = protocol.readFieldBegin();
                if (_metadata.typeId == (byte) 0) {
                    protocol.readStructEnd();
                    return _eventdatauploadconfigbuilder.build();
                }
                switch (_metadata.fieldId) {
                    case (short) 1:
                        if (_metadata.typeId != (byte) 15) {
                            ProtocolUtil.skip(protocol, _metadata.typeId);
                            break;
                        }
                        ListMetadata  uploadTypesMetadata = protocol.readListBegin();
                        // The size from the list header sets the initial capacity. Exactly that
                        // many elements are then read; for example, a header of size 2 reads two
                        // nested structs before readListEnd.
                        List<DataTypeUploadConfig> uploadTypes = new ArrayList(uploadTypesMetadata.size);
                        for (int i = 0; i < uploadTypesMetadata.size; i++) {
                            DataTypeUploadConfig uploadType = DataTypeUploadConfig.ADAPTER.read(protocol);
                            uploadTypes.add(uploadType);
                        }
                        protocol.readListEnd();
                        // Assigned only after the whole list has been read, so an IOException
                        // part-way leaves the builder's previous value in place.
                        _eventdatauploadconfigbuilder.enabledUploadTypes = uploadTypes;
                        break;
                    case (short) 2:
                        if (_metadata.typeId != (byte) 15) {
                            ProtocolUtil.skip(protocol, _metadata.typeId);
                            break;
                        }
                        ListMetadata  detectorIdsMetadata = protocol.readListBegin();
                        // Same pattern as field 1; for example, a header of size 3 reads three
                        // strings in order into a new list.
                        List<String> detectorIds = new ArrayList(detectorIdsMetadata.size);
                        for (int i = 0; i < detectorIdsMetadata.size; i++) {
                            detectorIds.add(protocol.readString());
                        }
                        protocol.readListEnd();
                        _eventdatauploadconfigbuilder.eventDetectorIds = detectorIds;
                        break;
                    default:
                        ProtocolUtil.skip(protocol, _metadata.typeId);
                        break;
                }
                // Runs after every handled or skipped field, keeping field begin and end calls
                // paired before the next readFieldBegin.
                protocol.readFieldEnd();
            }
        }
    }

    @Override
    public String toString() {
        // List fields print through List.toString, for example
        // "EventDataUploadConfig{enabled_upload_types=null, event_detector_ids=[a, b]}".
        return MessageUtil.newStringBuilder("EventDataUploadConfig{" + "enabled_upload_types=").append(this.enabledUploadTypes)
                .append(", event_detector_ids=").append(this.eventDetectorIds).append("}")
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
        if (!(other instanceof EventDataUploadConfig)) {
            return false;
        }
        EventDataUploadConfig that = (EventDataUploadConfig) other;
        // Lists compare element by element in order through List.equals, so the same ids in
        // another order make the objects unequal; null matches only null.
        return (this.enabledUploadTypes == that.enabledUploadTypes
                || (this.enabledUploadTypes != null && this.enabledUploadTypes.equals(that.enabledUploadTypes)))
                && (this.eventDetectorIds == that.eventDetectorIds
                || (this.eventDetectorIds != null && this.eventDetectorIds.equals(that.eventDetectorIds)));
    }

    @Override
    public int hashCode() {
        // Folds in each list's hash, or 0 for null, by XOR and multiply in field order, consistent
        // with equals since List.hashCode depends on elements and order.
        return ((16777619 ^ (this.enabledUploadTypes == null ? 0 : this.enabledUploadTypes.hashCode()))
                * -2128831035 ^ (this.eventDetectorIds == null ? 0 : this.eventDetectorIds.hashCode()))
                * -2128831035;
    }

    /**
     * Mutable holder whose public list fields the adapter's read assigns directly; the struct's
     * constructor reads them through the static getters.
     */
    public static final class EventDataUploadConfigBuilder implements StructBuilder<EventDataUploadConfig> {
        public List<DataTypeUploadConfig> enabledUploadTypes;
        public List<String> eventDetectorIds;

        public EventDataUploadConfigBuilder() {
        }

        public static List<DataTypeUploadConfig> getEnabledUploadTypes(EventDataUploadConfigBuilder builder) {
            return builder.enabledUploadTypes;
        }

        public static List<String> getEventDetectorIds(EventDataUploadConfigBuilder builder) {
            return builder.eventDetectorIds;
        }

        public EventDataUploadConfig build() {
            return new EventDataUploadConfig(this);
        }

        @Override
        public void reset() {
            // Clears both lists back to null, matching the constructor defaults.
            this.enabledUploadTypes = null;
            this.eventDetectorIds = null;
        }
    }

}
