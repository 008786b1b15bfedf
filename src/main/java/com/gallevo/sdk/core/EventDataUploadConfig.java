package com.gallevo.sdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable config holding two optional lists; null means the field was absent and is distinct
 * from an empty list.
 */
public final class EventDataUploadConfig {


    public final List<DataTypeUploadConfig> enabledUploadTypes;

    public final List<String> eventDetectorIds;

    private EventDataUploadConfig(final EventDataUploadConfigBuilder builder) {
        // Wrapped as unmodifiable views of the builder lists, so the builder lists must not be
        // mutated after build.
        this.enabledUploadTypes = EventDataUploadConfigBuilder.getEnabledUploadTypes(builder) == null ? null : Collections.unmodifiableList(EventDataUploadConfigBuilder.getEnabledUploadTypes(builder));
        this.eventDetectorIds = EventDataUploadConfigBuilder.getEventDetectorIds(builder) != null ? Collections.unmodifiableList(EventDataUploadConfigBuilder.getEventDetectorIds(builder)) : null;
    }



    public static final d.j.a.a<EventDataUploadConfig, EventDataUploadConfigBuilder> ADAPTER = new EventDataUploadConfigAdapter();

    private static final class EventDataUploadConfigAdapter implements d.j.a.a<EventDataUploadConfig, EventDataUploadConfigBuilder> {
        public EventDataUploadConfigAdapter() {
        }

        /**
         * Writes each non-null list as field type 15 with its element type and size, then its
         * elements; struct elements use type code 12 and strings type code 11.
         */
        public void a(d.j.a.c.f_2  protocol, EventDataUploadConfig struct) {
            protocol.E0("EventDataUploadConfig");
            if (struct.enabledUploadTypes != null) {
                protocol.u0("enabled_upload_types", (short) 1, (byte) 15);
                // The size is written before the elements, so it must match the number written.
                protocol.z0((byte) 12, struct.enabledUploadTypes.size());
                for (DataTypeUploadConfig uploadType : struct.enabledUploadTypes) {
                    DataTypeUploadConfig.ADAPTER.a(protocol, uploadType);
                }
                protocol.A0();
                protocol.v0();
            }
            if (struct.eventDetectorIds != null) {
                protocol.u0("event_detector_ids", (short) 2, (byte) 15);
                protocol.z0((byte) 11, struct.eventDetectorIds.size());
                for (String detectorId : struct.eventDetectorIds) {
                    protocol.D0(detectorId);
                }
                protocol.A0();
                protocol.v0();
            }
            protocol.w0();
            protocol.F0();
        }

        public EventDataUploadConfig b(d.j.a.c.f_2  protocol) {
            return readInto(protocol, new EventDataUploadConfigBuilder());
        }

        /**
         * Reads until the stop field; unknown ids and wrong type codes are skipped.
         */
        public EventDataUploadConfig readInto(d.j.a.c.f_2  protocol, EventDataUploadConfigBuilder _eventdatauploadconfigbuilder) {
            protocol.k0();
            while (true) {
                d.j.a.c.b_2  _metadata = protocol.i();
                if (_metadata.b == (byte) 0) {
                    protocol.n0();
                    return _eventdatauploadconfigbuilder.build();
                }
                switch (_metadata.c) {
                    case (short) 1:
                        if (_metadata.b != (byte) 15) {
                            d.j.a.e.a.a(protocol, _metadata.b);
                            break;
                        }
                        // The list header gives the element count, which is used both to pre-size
                        // the list and to bound the loop.
                        d.j.a.c.d_2  uploadTypesMetadata = protocol.Q();
                        List<DataTypeUploadConfig> uploadTypes = new ArrayList(uploadTypesMetadata.b);
                        for (int i = 0; i < uploadTypesMetadata.b; i++) {
                            DataTypeUploadConfig uploadType = DataTypeUploadConfig.ADAPTER.b(protocol);
                            uploadTypes.add(uploadType);
                        }
                        // The list end must be read before the field end.
                        protocol.S();
                        _eventdatauploadconfigbuilder.enabledUploadTypes = uploadTypes;
                        break;
                    case (short) 2:
                        if (_metadata.b != (byte) 15) {
                            d.j.a.e.a.a(protocol, _metadata.b);
                            break;
                        }
                        d.j.a.c.d_2  detectorIdsMetadata = protocol.Q();
                        List<String> detectorIds = new ArrayList(detectorIdsMetadata.b);
                        for (int i = 0; i < detectorIdsMetadata.b; i++) {
                            detectorIds.add(protocol.h0());
                        }
                        protocol.S();
                        _eventdatauploadconfigbuilder.eventDetectorIds = detectorIds;
                        break;
                    default:
                        d.j.a.e.a.a(protocol, _metadata.b);
                        break;
                }
                protocol.k();
            }
        }
    }

    @Override
    public String toString() {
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
        // Null-safe: lists compare element by element and both null counts as equal.
        return (this.enabledUploadTypes == that.enabledUploadTypes
                || (this.enabledUploadTypes != null && this.enabledUploadTypes.equals(that.enabledUploadTypes)))
                && (this.eventDetectorIds == that.eventDetectorIds
                || (this.eventDetectorIds != null && this.eventDetectorIds.equals(that.eventDetectorIds)));
    }

    @Override
    public int hashCode() {
        // The same xor-multiply mix as the other configs; a null list contributes 0.
        return ((16777619 ^ (this.enabledUploadTypes == null ? 0 : this.enabledUploadTypes.hashCode()))
                * -2128831035 ^ (this.eventDetectorIds == null ? 0 : this.eventDetectorIds.hashCode()))
                * -2128831035;
    }

    public static final class EventDataUploadConfigBuilder {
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
    }

}
