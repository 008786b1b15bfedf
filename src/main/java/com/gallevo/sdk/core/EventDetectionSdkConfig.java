package com.gallevo.sdk.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable event detection settings with structural equality and a Thrift wire adapter.
 */
public final class EventDetectionSdkConfig {
  public static final d.j.a.a<EventDetectionSdkConfig, Builder> ADAPTER = new ConfigAdapter();

  public final Map<DrivingEvent, String> enabledEvents;

  public final List<EventTypeConfig> enabledEventTypes;

  public final AccidentConfig accidentConfig;

  public final SpeedingConfig speedingConfig;

  public final V3Config v3Config;

  private EventDetectionSdkConfig(Builder builder) {
    Map<DrivingEvent, String> unmodifiableMap;
    List<EventTypeConfig> unmodifiableList;
    // Null collections stay null rather than becoming empty, so absent and empty fields remain
    // distinct for equals and serialisation.
    if (Builder.getEnabledEvents(builder) == null) {
      unmodifiableMap = null;
    } else {
      // Wraps the builder's map without copying, so later builder changes show through this view.
      unmodifiableMap = Collections.unmodifiableMap(Builder.getEnabledEvents(builder));
    }
    this.enabledEvents = unmodifiableMap;
    if (Builder.getEnabledEventTypes(builder) == null) {
      unmodifiableList = null;
    } else {
      // Same view-without-copy rule as the map above.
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
    // Each field is equal when both are null or equals holds; all five must match.
    if ((map == map2 || (map != null && map.equals(map2))) && ((this.enabledEventTypes == eventDetectionSdkConfig.enabledEventTypes || (this.enabledEventTypes != null && this.enabledEventTypes.equals(eventDetectionSdkConfig.enabledEventTypes))) && ((this.accidentConfig == eventDetectionSdkConfig.accidentConfig || (this.accidentConfig != null && this.accidentConfig.equals(eventDetectionSdkConfig.accidentConfig))) && ((this.speedingConfig == eventDetectionSdkConfig.speedingConfig || (this.speedingConfig != null && this.speedingConfig.equals(eventDetectionSdkConfig.speedingConfig))) && (this.v3Config == eventDetectionSdkConfig.v3Config || (this.v3Config != null && this.v3Config.equals(eventDetectionSdkConfig.v3Config))))))) {
      return true;
    }
    return false;
  }

  public int hashCode() {
    // FNV-style combination; the nested config hashes are computed inline.
    int i = 0;
    // 16777619 and -2128831035 are the 32-bit FNV prime and offset basis; the seed order here must
    // stay in step with equals.
    int code = ((this.enabledEvents == null ? 0 : this.enabledEvents.hashCode()) ^ 16777619) * -2128831035;
    code = (code ^ (this.enabledEventTypes == null ? 0 : this.enabledEventTypes.hashCode())) * -2128831035;
    int accidentHash;
    if (this.accidentConfig == null) {
      accidentHash = 0;
    } else {
      // Nested config fields are hashed directly, so this must change if those classes gain
      // fields.
      Boolean enabled = this.accidentConfig.enabled;
      int partial = ((enabled == null ? 0 : enabled.hashCode()) ^ 16777619) * -2128831035;
      Boolean secondaryEnabled = this.accidentConfig.secondaryEnabled;
      accidentHash = ((secondaryEnabled == null ? 0 : secondaryEnabled.hashCode()) ^ partial) * -2128831035;
    }
    code = (code ^ accidentHash) * -2128831035;
    int speedingHash;
    if (this.speedingConfig == null) {
      speedingHash = 0;
    } else {
      Boolean enabled = this.speedingConfig.enabled;
      speedingHash = ((enabled == null ? 0 : enabled.hashCode()) ^ 16777619) * -2128831035;
    }
    code = (code ^ speedingHash) * -2128831035;
    // A null v3Config leaves i at 0, which feeds the final mix.
    if (this.v3Config != null) {
      Map<String, ?> eventConfigs = this.v3Config.eventConfigs;
      int partial = (16777619 ^ (eventConfigs == null ? 0 : eventConfigs.hashCode())) * -2128831035;
      Map<String, AccidentConfig> accidentConfigs = this.v3Config.accidentConfigs;
      if (accidentConfigs != null) {
        i = accidentConfigs.hashCode();
      }
      i = (i ^ partial) * -2128831035;
    }
    // Overflow in these multiplications is expected and wraps.
    return (code ^ i) * -2128831035;
  }

  public String toString() {
    return MessageUtil.newStringBuilder("EventDetectionSdkConfig{").append("enabled_events=").append(this.enabledEvents).append(", ").append("enabled_event_types=").append(this.enabledEventTypes).append(", ").append("accident_config=").append(this.accidentConfig).append(", ").append("speeding_config=").append(this.speedingConfig).append(", ").append("v3_config=").append(this.v3Config).append("}").toString();
  }

  public static final class Builder {
    public Map<DrivingEvent, String> enabledEvents;
    public List<EventTypeConfig> enabledEventTypes;
    public AccidentConfig accidentConfig;
    public SpeedingConfig speedingConfig;
    public V3Config v3Config;

    /**
     * Raw types are returned so the constructor can read builder fields statically.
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

    /**
     * Builds without validation; every field may be null.
     */
    public EventDetectionSdkConfig build() {
      return new EventDetectionSdkConfig(this);
    }
  }

  // Thrift type ids used below: 8 = i32, 11 = string, 12 = struct, 13 = map, 15 = list.
  private static final class ConfigAdapter implements d.j.a.a {
    ConfigAdapter() {
    }

    @Override
    public void a(d.j.a.c.f_2 protocol, Object o) {
      EventDetectionSdkConfig eventDetectionSdkConfig = (EventDetectionSdkConfig) o;
      protocol.E0("EventDetectionSdkConfig");
      if (eventDetectionSdkConfig.enabledEvents != null) {
        // Field ids 1 to 5 must match the decode switch below; null fields are not written at all.
        protocol.u0("enabled_events", 1, (byte) 13);
        protocol.B0((byte) 8, (byte) 11, eventDetectionSdkConfig.enabledEvents.size());
        for (Map.Entry<DrivingEvent, String> entry : eventDetectionSdkConfig.enabledEvents.entrySet()) {
          DrivingEvent key = entry.getKey();
          String value = entry.getValue();
          // Map keys go out as the enum's integer value.
          protocol.y0(key.value);
          protocol.D0(value);
        }
        protocol.C0();
        protocol.v0();
      }
      if (eventDetectionSdkConfig.enabledEventTypes != null) {
        protocol.u0("enabled_event_types", 2, (byte) 15);
        protocol.z0((byte) 12, eventDetectionSdkConfig.enabledEventTypes.size());
        for (EventTypeConfig eventType : eventDetectionSdkConfig.enabledEventTypes) {
          EventTypeConfig.ADAPTER.a(protocol, eventType);
        }
        protocol.A0();
        protocol.v0();
      }
      if (eventDetectionSdkConfig.accidentConfig != null) {
        protocol.u0("accident_config", 3, (byte) 12);
        AccidentConfig.ADAPTER.a(protocol, eventDetectionSdkConfig.accidentConfig);
        protocol.v0();
      }
      if (eventDetectionSdkConfig.speedingConfig != null) {
        protocol.u0("speeding_config", 4, (byte) 12);
        SpeedingConfig.ADAPTER.a(protocol, eventDetectionSdkConfig.speedingConfig);
        protocol.v0();
      }
      if (eventDetectionSdkConfig.v3Config != null) {
        protocol.u0("v3_config", 5, (byte) 12);
        V3Config.ADAPTER.a(protocol, eventDetectionSdkConfig.v3Config);
        protocol.v0();
      }
      // Writes the stop marker that ends the struct; the decoder relies on it.
      protocol.w0();
      protocol.F0();
    }

    @Override
    public Object b(d.j.a.c.f_2 protocol) {
      return decode(protocol, new Builder());
    }

    /**
     * Reads fields until a stop field of type 0 appears, then builds.
     */
    public EventDetectionSdkConfig decode(d.j.a.c.f_2 protocol, Builder builder) {
      protocol.k0();
      while (true) {
        d.j.a.c.b_2 field = protocol.i();
        byte type = field.b;
        // Type 0 is the stop field ending the struct.
        if (type == 0) {
          protocol.n0();
          return builder.build();
        }
        switch (field.c) {
          case 1:
            // A known id with an unexpected type is skipped rather than failing.
            if (type == 13) {
              d.j.a.c.e_2 mapInfo = protocol.V();
              Map<DrivingEvent, String> map = new HashMap<>(mapInfo.c);
              for (int i = 0; i < mapInfo.c; i++) {
                // Unknown integers map through findByValue; a duplicate key keeps the last value
                // read.
                map.put(DrivingEvent.findByValue(protocol.E()), protocol.h0());
              }
              protocol.b0();
              builder.enabledEvents = map;
            } else {
              d.j.a.e.a.a(protocol, type);
            }
            break;
          case 2:
            if (type == 15) {
              d.j.a.c.d_2 listInfo = protocol.Q();
              List<EventTypeConfig> list = new ArrayList<>(listInfo.b);
              for (int i = 0; i < listInfo.b; i++) {
                list.add(EventTypeConfig.ADAPTER.b(protocol));
              }
              protocol.S();
              builder.enabledEventTypes = list;
            } else {
              d.j.a.e.a.a(protocol, type);
            }
            break;
          case 3:
            if (type == 12) {
              builder.accidentConfig = AccidentConfig.ADAPTER.b(protocol);
            } else {
              d.j.a.e.a.a(protocol, type);
            }
            break;
          case 4:
            if (type == 12) {
              builder.speedingConfig = SpeedingConfig.ADAPTER.b(protocol);
            } else {
              d.j.a.e.a.a(protocol, type);
            }
            break;
          case 5:
            if (type == 12) {
              builder.v3Config = V3Config.ADAPTER.b(protocol);
            } else {
              d.j.a.e.a.a(protocol, type);
            }
            break;
          default:
            // Unknown field ids are skipped, so newer writers can add fields.
            d.j.a.e.a.a(protocol, type);
            break;
        }
        protocol.k();
      }
    }
  }
}
