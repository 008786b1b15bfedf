/*
 * Immutable Thrift struct holding event-detection settings: an event map, a list of event-type
 * structs and three nested configs, each of which may be null. A Builder collects the fields, and
 * build() wraps the map and list as unmodifiable views over the builder's own collections, not
 * copies. ADAPTER moves the struct to and from a Thrifty Protocol. It writes only non-null fields
 * under ids 1 to 5 and reads fields until the stop field, filling a Builder and skipping unknown
 * ids or mismatched types. equals and hashCode cover all five fields with null-safe checks.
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

public final class EventDetectionSdkConfig {
  /**
   * The adapter holds no state, so this one instance serves every read and write.
   */
  public static final Adapter<EventDetectionSdkConfig, Builder> ADAPTER = new ConfigAdapter();

  /**
   * Keys are DrivingEvent values, written as their integer value; null when the field was absent.
   */
  public final Map<DrivingEvent, String> enabledEvents;

  public final List<EventTypeStruct> enabledEventTypes;

  public final AccidentConfig accidentConfig;

  public final SpeedingConfig speedingConfig;

  public final V3Config v3Config;

  /**
   * Reachable only through Builder.build().
   */
  private EventDetectionSdkConfig(Builder builder) {
    Map<DrivingEvent, String> unmodifiableMap;
    List<EventTypeStruct> unmodifiableList;
    // A null collection stays null, so an absent field can be told apart from an empty one. A
    // non-null one is wrapped, so later changes to the builder's map or list show through this
    // struct.
    if (Builder.getEnabledEvents(builder) == null) {
      unmodifiableMap = null;
    } else {
      unmodifiableMap = Collections.unmodifiableMap(Builder.getEnabledEvents(builder));
    }
    this.enabledEvents = unmodifiableMap;
    if (Builder.getEnabledEventTypes(builder) == null) {
      unmodifiableList = null;
    } else {
      unmodifiableList = Collections.unmodifiableList(Builder.getEnabledEventTypes(builder));
    }
    this.enabledEventTypes = unmodifiableList;
    this.accidentConfig = Builder.getAccidentConfig(builder);
    this.speedingConfig = Builder.getSpeedingConfig(builder);
    this.v3Config = Builder.getV3Config(builder);
  }

  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (!(o instanceof EventDetectionSdkConfig)) {
      return false;
    }
    EventDetectionSdkConfig eventDetectionSdkConfig = (EventDetectionSdkConfig) o;
    Map<DrivingEvent, String> map = this.enabledEvents;
    Map<DrivingEvent, String> map2 = eventDetectionSdkConfig.enabledEvents;
    // A field matches when both references are the same, including both null, or when this side is
    // non-null and equals the other; a null field never matches a non-null one.
    if ((map == map2 || (map != null && map.equals(map2))) && ((this.enabledEventTypes == eventDetectionSdkConfig.enabledEventTypes || (this.enabledEventTypes != null && this.enabledEventTypes.equals(eventDetectionSdkConfig.enabledEventTypes))) && ((this.accidentConfig == eventDetectionSdkConfig.accidentConfig || (this.accidentConfig != null && this.accidentConfig.equals(eventDetectionSdkConfig.accidentConfig))) && ((this.speedingConfig == eventDetectionSdkConfig.speedingConfig || (this.speedingConfig != null && this.speedingConfig.equals(eventDetectionSdkConfig.speedingConfig))) && (this.v3Config == eventDetectionSdkConfig.v3Config || (this.v3Config != null && this.v3Config.equals(eventDetectionSdkConfig.v3Config))))))) {
      return true;
    }
    return false;
  }

  public int hashCode() {
    // FNV-style combination; the nested config hashes are computed inline.
    int i = 0;
    // Each step XORs one field's hash into the running value and multiplies by the same constant;
    // a null field contributes 0.
    int code = ((this.enabledEvents == null ? 0 : this.enabledEvents.hashCode()) ^ 16777619) * -2128831035;
    code = (code ^ (this.enabledEventTypes == null ? 0 : this.enabledEventTypes.hashCode())) * -2128831035;
    int accidentHash;
    if (this.accidentConfig == null) {
      accidentHash = 0;
    } else {
      // The nested accident config is hashed here from its two Boolean fields, not through its own
      // hashCode, using the same XOR-then-multiply step.
      Boolean enabled = this.accidentConfig.saveNearAccident;
      int partial = ((enabled == null ? 0 : enabled.hashCode()) ^ 16777619) * -2128831035;
      Boolean secondaryEnabled = this.accidentConfig.uploadRawDataOnHighImpulseNearAccident;
      accidentHash = ((secondaryEnabled == null ? 0 : secondaryEnabled.hashCode()) ^ partial) * -2128831035;
    }
    code = (code ^ accidentHash) * -2128831035;
    int speedingHash;
    if (this.speedingConfig == null) {
      speedingHash = 0;
    } else {
      // The speeding config contributes only its one Boolean field.
      Boolean enabled = this.speedingConfig.usePostedSpeedLimit;
      speedingHash = ((enabled == null ? 0 : enabled.hashCode()) ^ 16777619) * -2128831035;
    }
    code = (code ^ speedingHash) * -2128831035;
    // When v3Config is null, i stays 0, which is its null contribution; otherwise i becomes the
    // combined hash of its two maps.
    if (this.v3Config != null) {
      Map<String, ?> eventConfigs = this.v3Config.enabledDetectorsMap;
      int partial = (16777619 ^ (eventConfigs == null ? 0 : eventConfigs.hashCode())) * -2128831035;
      Map<String, AccidentConfig> accidentConfigs = this.v3Config.accidentConfigMap;
      if (accidentConfigs != null) {
        i = accidentConfigs.hashCode();
      }
      i = (i ^ partial) * -2128831035;
    }
    // int multiplication wraps on overflow, so large products are expected and harmless to the
    // result.
    return (code ^ i) * -2128831035;
  }

  public String toString() {
    // Prints every field under its Thrift name; null fields print as null.
    return MessageUtil.newStringBuilder("EventDetectionSdkConfig{").append("enabled_events=").append(this.enabledEvents).append(", ").append("enabled_event_types=").append(this.enabledEventTypes).append(", ").append("accident_config=").append(this.accidentConfig).append(", ").append("speeding_config=").append(this.speedingConfig).append(", ").append("v3_config=").append(this.v3Config).append("}").toString();
  }

  /**
   * Mutable collector for the struct's fields. build() can be called more than once, and each
   * result shares the builder's current map and list.
   */
  public static final class Builder implements StructBuilder<EventDetectionSdkConfig> {
    public Map<DrivingEvent, String> enabledEvents;
    public List<EventTypeStruct> enabledEventTypes;
    public AccidentConfig accidentConfig;
    public SpeedingConfig speedingConfig;
    public V3Config v3Config;

    /**
     * Static accessors that the struct's constructor reads.
     */
    public static Map getEnabledEvents(Builder builder) {
      return builder.enabledEvents;
    }

    public static List getEnabledEventTypes(Builder builder) {
      return builder.enabledEventTypes;
    }

    public static AccidentConfig getAccidentConfig(Builder builder) {
      return builder.accidentConfig;
    }

    public static SpeedingConfig getSpeedingConfig(Builder builder) {
      return builder.speedingConfig;
    }

    public static V3Config getV3Config(Builder builder) {
      return builder.v3Config;
    }

    public EventDetectionSdkConfig build() {
      return new EventDetectionSdkConfig(this);
    }

    @Override
    public void reset() {
      // Clears every field back to absent so the builder can be reused for another read; a struct
      // already built keeps its own references.
      this.enabledEvents = null;
      this.enabledEventTypes = null;
      this.accidentConfig = null;
      this.speedingConfig = null;
      this.v3Config = null;
    }
  }

  // Thrift type ids used below: 8 = i32, 11 = string, 12 = struct, 13 = map, 15 = list.
  private static final class ConfigAdapter implements Adapter<EventDetectionSdkConfig, Builder> {
    ConfigAdapter() {
    }

    @Override
    public void write(Protocol protocol, EventDetectionSdkConfig o) throws IOException {
      EventDetectionSdkConfig eventDetectionSdkConfig = o;
      // Fields go out in id order, followed by the stop field that the read loop waits for.
      protocol.writeStructBegin("EventDetectionSdkConfig");
      if (eventDetectionSdkConfig.enabledEvents != null) {
        // Field ids 1 to 5 must match the read switch below; null fields are not written at all.
        protocol.writeFieldBegin("enabled_events", 1, (byte) 13);
        // The entry count comes from size(), so the loop below must write exactly that many
        // key-value pairs.
        protocol.writeMapBegin((byte) 8, (byte) 11, eventDetectionSdkConfig.enabledEvents.size());
        for (Map.Entry<DrivingEvent, String> entry : eventDetectionSdkConfig.enabledEvents.entrySet()) {
          DrivingEvent key = entry.getKey();
          String value = entry.getValue();
          // Keys must be non-null, since their integer value is read directly.
          protocol.writeI32(key.value);
          protocol.writeString(value);
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (eventDetectionSdkConfig.enabledEventTypes != null) {
        protocol.writeFieldBegin("enabled_event_types", 2, (byte) 15);
        // Each element is written as a nested struct by its own adapter.
        protocol.writeListBegin((byte) 12, eventDetectionSdkConfig.enabledEventTypes.size());
        for (EventTypeStruct eventType : eventDetectionSdkConfig.enabledEventTypes) {
          EventTypeStruct.ADAPTER.write(protocol, eventType);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (eventDetectionSdkConfig.accidentConfig != null) {
        protocol.writeFieldBegin("accident_config", 3, (byte) 12);
        AccidentConfig.ADAPTER.write(protocol, eventDetectionSdkConfig.accidentConfig);
        protocol.writeFieldEnd();
      }
      if (eventDetectionSdkConfig.speedingConfig != null) {
        protocol.writeFieldBegin("speeding_config", 4, (byte) 12);
        SpeedingConfig.ADAPTER.write(protocol, eventDetectionSdkConfig.speedingConfig);
        protocol.writeFieldEnd();
      }
      if (eventDetectionSdkConfig.v3Config != null) {
        protocol.writeFieldBegin("v3_config", 5, (byte) 12);
        V3Config.ADAPTER.write(protocol, eventDetectionSdkConfig.v3Config);
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventDetectionSdkConfig read(Protocol protocol) throws IOException {
      // Starts from a new Builder so no field carries over from an earlier read.
      return read(protocol, new Builder());
    }

    /**
     * Fields missing from the input keep whatever value the given builder already had.
     */
    public EventDetectionSdkConfig read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        byte type = field.typeId;
        // Type id 0 is the stop field that write() ends with; reaching it closes the struct and
        // builds from whatever was read.
        if (type == 0) {
          protocol.readStructEnd();
          return builder.build();
        }
        // A known id with an unexpected type is skipped like an unknown id, so the field keeps its
        // builder value instead of failing the read.
        switch (field.fieldId) {
          case 1:
            if (type == 13) {
              MapMetadata mapInfo = protocol.readMapBegin();
              // The value is read even when its key is dropped, so the loop consumes exactly the
              // declared number of pairs and the stream stays aligned.
              Map<DrivingEvent, String> map = new HashMap<>(mapInfo.size);
              for (int i = 0; i < mapInfo.size; i++) {
                // Integers unknown to findByValue are dropped; a duplicate key keeps the last value
                // read.
                DrivingEvent key = DrivingEvent.findByValue(protocol.readI32());
                String value = protocol.readString();
                if (key != null) {
                  map.put(key, value);
                }
              }
              protocol.readMapEnd();
              builder.enabledEvents = map;
            } else {
              ProtocolUtil.skip(protocol, type);
            }
            break;
          case 2:
            if (type == 15) {
              ListMetadata listInfo = protocol.readListBegin();
              // Elements keep their wire order, and duplicates are kept.
              List<EventTypeStruct> list = new ArrayList<>(listInfo.size);
              for (int i = 0; i < listInfo.size; i++) {
                list.add(EventTypeStruct.ADAPTER.read(protocol));
              }
              protocol.readListEnd();
              builder.enabledEventTypes = list;
            } else {
              ProtocolUtil.skip(protocol, type);
            }
            break;
          case 3:
            if (type == 12) {
              builder.accidentConfig = AccidentConfig.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, type);
            }
            break;
          case 4:
            if (type == 12) {
              builder.speedingConfig = SpeedingConfig.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, type);
            }
            break;
          case 5:
            if (type == 12) {
              builder.v3Config = V3Config.ADAPTER.read(protocol);
            } else {
              ProtocolUtil.skip(protocol, type);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, type);
            break;
        }
        // Each field is closed, whether it was read or skipped, before the next readFieldBegin.
        protocol.readFieldEnd();
      }
    }
  }
}
