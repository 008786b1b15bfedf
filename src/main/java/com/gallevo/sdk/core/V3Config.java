package com.gallevo.sdk.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class V3Config {

  /**
   * Serializer that writes and reads this struct field by field.
   */
  public static final d.j.a.a<V3Config, V3ConfigBuilder> ADAPTER = new V3ConfigAdapter();

  public final Map<String, EnabledEventDetector> enabledDetectorsMap;
  public final Map<String, AccidentConfig> accidentConfigMap;

  /**
   * Null maps stay null so equals, hashCode and the writer can tell absent from empty; present
   * maps are wrapped read-only.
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
    return (this.enabledDetectorsMap == that.enabledDetectorsMap || (this.enabledDetectorsMap != null && this.enabledDetectorsMap.equals(that.enabledDetectorsMap)))
        && (this.accidentConfigMap == that.accidentConfigMap || (this.accidentConfigMap != null && this.accidentConfigMap.equals(that.accidentConfigMap)));
  }

  @Override public int hashCode() {
    // FNV-style mixing: each field's hash is XORed in, then multiplied by the prime; int overflow
    // is intended wraparound.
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
    sb.append("enabled_detectors_map=").append(enabledDetectorsMap);
    sb.append(", accident_config_map=").append(accidentConfigMap);
    sb.append('}');
    return sb.toString();
  }

  private static final class V3ConfigAdapter implements d.j.a.a<V3Config, V3ConfigBuilder> {
    @Override public void a(d.j.a.c.f_2 oprot, V3Config struct) {
      oprot.E0("V3Config");
      // Null maps are omitted entirely rather than written as empty.
      if (struct.enabledDetectorsMap != null) {
        // Field ids 1 and 2 and type code 13 must match the cases in readFields.
        oprot.u0("enabled_detectors_map", 1, (byte)13);
          oprot.B0((byte)11, (byte)12, struct.enabledDetectorsMap.size());
          for (Map.Entry<String, EnabledEventDetector> aenabled_detectors_map : struct.enabledDetectorsMap.entrySet()) {
              oprot.D0(aenabled_detectors_map.getKey());
              EnabledEventDetector.ADAPTER.a(oprot, aenabled_detectors_map.getValue());
          }
          oprot.C0();
        oprot.v0();
      }
      if (struct.accidentConfigMap != null) {
        oprot.u0("accident_config_map", 2, (byte)13);
          oprot.B0((byte)11, (byte)12, struct.accidentConfigMap.size());
          for (Map.Entry<String, AccidentConfig> aaccident_config_map : struct.accidentConfigMap.entrySet()) {
              oprot.D0(aaccident_config_map.getKey());
              AccidentConfig.ADAPTER.a(oprot, aaccident_config_map.getValue());
          }
          oprot.C0();
        oprot.v0();
      }
      oprot.w0();
      oprot.F0();
    }

    @Override public V3Config b(d.j.a.c.f_2 iprot) {
      return readFields(iprot, new V3ConfigBuilder());
    }

    public V3Config readFields(d.j.a.c.f_2 iprot, V3ConfigBuilder builder) {
      iprot.k0();
      while (true) {
        d.j.a.c.b_2 schemeField = iprot.i();
        // Type code 0 marks the end of the struct's fields.
        if (schemeField.b == 0) {
          break;
        }
        switch (schemeField.c) {
          case 1:
            if (schemeField.b == 13) {
                d.j.a.c.e_2 _map = iprot.V();
                Map<String, EnabledEventDetector> aenabled_detectors_map = new HashMap<>(_map.c);
                  for (int i = 0; i < _map.c; ++i) {
                    String aenabled_detectors_map_key = iprot.h0();
                    EnabledEventDetector aenabled_detectors_map_value = EnabledEventDetector.ADAPTER.b(iprot);
                      aenabled_detectors_map.put(aenabled_detectors_map_key, aenabled_detectors_map_value);
                  }
                iprot.b0();
                builder.enabledDetectorsMap = aenabled_detectors_map;
            } else {
              // A field with the expected id but another type is skipped, keeping the stream
              // aligned.
              d.j.a.e.a.a(iprot, schemeField.b);
            }
            break;
          case 2:
            if (schemeField.b == 13) {
                d.j.a.c.e_2 _map = iprot.V();
                Map<String, AccidentConfig> aaccident_config_map = new HashMap<>(_map.c);
                  for (int i = 0; i < _map.c; ++i) {
                    String aaccident_config_map_key = iprot.h0();
                    AccidentConfig aaccident_config_map_value = AccidentConfig.ADAPTER.b(iprot);
                      aaccident_config_map.put(aaccident_config_map_key, aaccident_config_map_value);
                  }
                iprot.b0();
                builder.accidentConfigMap = aaccident_config_map;
            } else {
              d.j.a.e.a.a(iprot, schemeField.b);
            }
            break;
          default:
            // Unknown field ids are skipped so newer data still reads.
            d.j.a.e.a.a(iprot, schemeField.b);
        }
        iprot.k();
      }
      iprot.n0();
      // Fields never seen stay null in the built config.
      return builder.build();
    }
  }

  public static final class V3ConfigBuilder {
    private Map<String, EnabledEventDetector> enabledDetectorsMap;
    private Map<String, AccidentConfig> accidentConfigMap;

    public V3Config build() {
      return new V3Config(this);
    }
  }
}
