/*
 * Holds a configuration made of two optional string-keyed maps, one of EnabledEventDetector values
 * and one of AccidentConfig values, and converts it to and from a Thrifty Protocol.
 * V3ConfigBuilder collects the fields, and build wraps them in an immutable V3Config. ADAPTER
 * writes each non-null map as a numbered field and reads fields back into a fresh builder,
 * delegating each value to that type's own ADAPTER.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class V3Config {

  public static final Adapter<V3Config, V3ConfigBuilder> ADAPTER = new V3ConfigAdapter();

  public final Map<String, EnabledEventDetector> enabledDetectorsMap;
  public final Map<String, AccidentConfig> accidentConfigMap;

  /**
   * Collections.unmodifiableMap wraps the maps rather than copying them. A null field stays null,
   * so an absent field stays distinct from an empty map.
   */
  private V3Config(V3ConfigBuilder builder) {
    this.enabledDetectorsMap = builder.enabledDetectorsMap == null ? null
        : Collections.unmodifiableMap(builder.enabledDetectorsMap);
    this.accidentConfigMap = builder.accidentConfigMap == null ? null
        : Collections.unmodifiableMap(builder.accidentConfigMap);
  }

  @Override public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj == null) return false;
    if (!(obj instanceof V3Config)) return false;
    V3Config that = (V3Config) obj;
    // Each field matches when both sides are the same reference, including both null, or are equal
    // by Map.equals.
    return (this.enabledDetectorsMap == that.enabledDetectorsMap || (this.enabledDetectorsMap != null && this.enabledDetectorsMap.equals(that.enabledDetectorsMap)))
        && (this.accidentConfigMap == that.accidentConfigMap || (this.accidentConfigMap != null && this.accidentConfigMap.equals(that.accidentConfigMap)));
  }

  @Override public int hashCode() {
    // Each field's hash is XORed in and then multiplied, with a null field adding 0. The compound
    // *= narrows the long product back to int, keeping only its low 32 bits.
    int hashCode = 16777619;
    hashCode ^= (enabledDetectorsMap == null) ? 0 : enabledDetectorsMap.hashCode();
    hashCode *= (2166136261L & 0xffffffffl);
    hashCode ^= (accidentConfigMap == null) ? 0 : accidentConfigMap.hashCode();
    hashCode *= (2166136261L & 0xffffffffl);
    return hashCode;
  }

  @Override public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("V3Config{");
    // Uses the same snake_case names that write passes to writeFieldBegin.
    sb.append("enabled_detectors_map=").append(enabledDetectorsMap);
    sb.append(", accident_config_map=").append(accidentConfigMap);
    sb.append('}');
    return sb.toString();
  }

  private static final class V3ConfigAdapter implements Adapter<V3Config, V3ConfigBuilder> {
    @Override public void write(Protocol oprot, V3Config struct) throws IOException {
      oprot.writeStructBegin("V3Config");
      // A null map is left out of the stream entirely rather than written as an empty map, so
      // reading it back gives null again.
      if (struct.enabledDetectorsMap != null) {
        // Field ids 1 and 2 and type code 13 must match the cases in read.
        oprot.writeFieldBegin("enabled_detectors_map", 1, (byte)13);
          // The entry count is written before the entries. Each entry is a key string followed by
          // the value struct.
          oprot.writeMapBegin((byte)11, (byte)12, struct.enabledDetectorsMap.size());
          for (Map.Entry<String, EnabledEventDetector> aenabled_detectors_map : struct.enabledDetectorsMap.entrySet()) {
              oprot.writeString(aenabled_detectors_map.getKey());
              EnabledEventDetector.ADAPTER.write(oprot, aenabled_detectors_map.getValue());
          }
          oprot.writeMapEnd();
        oprot.writeFieldEnd();
      }
      if (struct.accidentConfigMap != null) {
        oprot.writeFieldBegin("accident_config_map", 2, (byte)13);
          oprot.writeMapBegin((byte)11, (byte)12, struct.accidentConfigMap.size());
          for (Map.Entry<String, AccidentConfig> aaccident_config_map : struct.accidentConfigMap.entrySet()) {
              oprot.writeString(aaccident_config_map.getKey());
              AccidentConfig.ADAPTER.write(oprot, aaccident_config_map.getValue());
          }
          oprot.writeMapEnd();
        oprot.writeFieldEnd();
      }
      // writeFieldStop ends the field list; read leaves its loop when it meets type id 0.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

    @Override public V3Config read(Protocol iprot) throws IOException {
      return read(iprot, new V3ConfigBuilder());
    }

    public V3Config read(Protocol iprot, V3ConfigBuilder builder) throws IOException {
      iprot.readStructBegin();
      while (true) {
        FieldMetadata schemeField = iprot.readFieldBegin();
        // Fields may arrive in any order and more than once. The loop ends only at the stop field.
        if (schemeField.typeId == 0) {
          break;
        }
        switch (schemeField.fieldId) {
          case 1:
            // A known id with an unexpected type is skipped rather than failing, as is any unknown
            // id in the default branch, so data carrying extra fields still reads.
            if (schemeField.typeId == 13) {
                MapMetadata _map = iprot.readMapBegin();
                // The map is presized from the declared entry count, and a repeated key keeps the
                // last value read.
                Map<String, EnabledEventDetector> aenabled_detectors_map = new HashMap<>(_map.size);
                  for (int i = 0; i < _map.size; ++i) {
                    String aenabled_detectors_map_key = iprot.readString();
                    EnabledEventDetector aenabled_detectors_map_value = EnabledEventDetector.ADAPTER.read(iprot);
                      aenabled_detectors_map.put(aenabled_detectors_map_key, aenabled_detectors_map_value);
                  }
                iprot.readMapEnd();
                // A repeated field 1 replaces the earlier map instead of merging with it.
                builder.enabledDetectorsMap = aenabled_detectors_map;
            } else {
              ProtocolUtil.skip(iprot, schemeField.typeId);
            }
            break;
          case 2:
            if (schemeField.typeId == 13) {
                MapMetadata _map = iprot.readMapBegin();
                Map<String, AccidentConfig> aaccident_config_map = new HashMap<>(_map.size);
                  for (int i = 0; i < _map.size; ++i) {
                    String aaccident_config_map_key = iprot.readString();
                    AccidentConfig aaccident_config_map_value = AccidentConfig.ADAPTER.read(iprot);
                      aaccident_config_map.put(aaccident_config_map_key, aaccident_config_map_value);
                  }
                iprot.readMapEnd();
                builder.accidentConfigMap = aaccident_config_map;
            } else {
              ProtocolUtil.skip(iprot, schemeField.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(iprot, schemeField.typeId);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      // There is no required-field check, so a stream containing neither field yields a V3Config
      // with both maps null.
      return builder.build();
    }
  }

  /**
   * In the code here, the fields are set only by the adapter's read. build does not clear them, so
   * a builder passed to read again keeps any map the new stream lacks unless reset is called
   * first.
   */
  public static final class V3ConfigBuilder implements StructBuilder<V3Config> {
    private Map<String, EnabledEventDetector> enabledDetectorsMap;
    private Map<String, AccidentConfig> accidentConfigMap;

    public V3Config build() {
      return new V3Config(this);
    }

    @Override
    public void reset() {
      this.enabledDetectorsMap = null;
      this.accidentConfigMap = null;
    }
  }
}
