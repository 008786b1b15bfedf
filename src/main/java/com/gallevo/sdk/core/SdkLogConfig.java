/*
 * Holds immutable log settings that are read from and written to Thrift through the nested
 * adapter. A Builder holds mutable values with defaults, and build() copies them into a
 * SdkLogConfig. ADAPTER's read() fills a builder field by field from a Protocol and then builds
 * it. write() emits only non-null fields, so a value missing on the wire falls back to the builder
 * default when read back. Field id 3 is never written and is skipped on read.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Any field may be null; equals, hashCode, toString and the adapter each handle null fields.
 */
public final class SdkLogConfig {
  public final LogLevel saveLevel;

  public final LogLevel uploadLevel;

  public final WifiStateCheckMode wifiStateCheck;

  public final ChargingStateCheckMode chargingStateCheck;

  public final Short maxRetentionDays;

  public final Short maxRetentionFiles;

  public final Integer maxDirectorySize;

  /**
   * Copies builder values as they are, with no validation; later changes to the builder do not
   * reach the built object.
   */
  private SdkLogConfig(SdkLogConfig.Builder builder) {
    this.saveLevel = builder.saveLevel;
    this.uploadLevel = builder.uploadLevel;
    this.wifiStateCheck = builder.wifiStateCheck;
    this.chargingStateCheck = builder.chargingStateCheck;
    this.maxRetentionDays = builder.maxRetentionDays;
    this.maxRetentionFiles = builder.maxRetentionFiles;
    this.maxDirectorySize = builder.maxDirectorySize;
  }

  /**
   * Two configs are equal only when all seven fields match; two nulls match, and a null never
   * equals a non-null value.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other == null) {
      return false;
    } else {
      if (other instanceof SdkLogConfig) {
        SdkLogConfig that = (SdkLogConfig)other;
        // The chained ternaries return false at the first differing field; the last comparison's
        // result is returned only when every earlier one passes.
        return this.saveLevel == that.saveLevel || this.saveLevel != null && this.saveLevel.equals(that.saveLevel) ? (this.uploadLevel == that.uploadLevel || this.uploadLevel != null && this.uploadLevel.equals(that.uploadLevel) ? (this.wifiStateCheck == that.wifiStateCheck || this.wifiStateCheck != null && this.wifiStateCheck.equals(that.wifiStateCheck) ? (this.chargingStateCheck == that.chargingStateCheck || this.chargingStateCheck != null && this.chargingStateCheck.equals(that.chargingStateCheck) ? (this.maxRetentionDays == that.maxRetentionDays || this.maxRetentionDays != null && this.maxRetentionDays.equals(that.maxRetentionDays) ? (this.maxRetentionFiles == that.maxRetentionFiles || this.maxRetentionFiles != null && this.maxRetentionFiles.equals(that.maxRetentionFiles) ? (this.maxDirectorySize == that.maxDirectorySize || this.maxDirectorySize != null && this.maxDirectorySize.equals(that.maxDirectorySize)) : false) : false) : false) : false) : false) : false;
      } else {
        return false;
      }
    }
  }

  /**
   * Starts from a fixed constant and, for each field in declaration order, XORs in its hash (0 for
   * null) and then multiplies, wrapping on int overflow. Field order therefore changes the result,
   * and equal configs give equal hashes.
   */
  public int hashCode() {
    int result = 16777619;
    result ^= this.saveLevel == null ? 0 : this.saveLevel.hashCode();
    result *= -2128831035;
    result ^= this.uploadLevel == null ? 0 : this.uploadLevel.hashCode();
    result *= -2128831035;
    result ^= this.wifiStateCheck == null ? 0 : this.wifiStateCheck.hashCode();
    result *= -2128831035;
    result ^= this.chargingStateCheck == null ? 0 : this.chargingStateCheck.hashCode();
    result *= -2128831035;
    result ^= this.maxRetentionDays == null ? 0 : this.maxRetentionDays.hashCode();
    result *= -2128831035;
    result ^= this.maxRetentionFiles == null ? 0 : this.maxRetentionFiles.hashCode();
    result *= -2128831035;
    result ^= this.maxDirectorySize == null ? 0 : this.maxDirectorySize.hashCode();
    result *= -2128831035;
    return result;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("SdkLogConfig");
    sb.append("{save_level="); sb.append(this.saveLevel);
    sb.append(", upload_level="); sb.append(this.uploadLevel);
    sb.append(", wifi_state_check="); sb.append(this.wifiStateCheck);
    sb.append(", charging_state_check="); sb.append(this.chargingStateCheck);
    sb.append(", max_retention_days="); sb.append(this.maxRetentionDays);
    sb.append(", max_retention_files="); sb.append(this.maxRetentionFiles);
    sb.append(", max_directory_size="); sb.append(this.maxDirectorySize);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Shared adapter; read(Protocol) uses a fresh Builder on each call.
   */
  public static final Adapter<SdkLogConfig, SdkLogConfig.Builder> ADAPTER = new SdkLogConfig.SdkLogConfigAdapter();

  public static final class Builder implements StructBuilder<SdkLogConfig> {
    public LogLevel saveLevel;
    public LogLevel uploadLevel;
    public WifiStateCheckMode wifiStateCheck;
    public ChargingStateCheckMode chargingStateCheck;
    public Short maxRetentionDays;
    public Short maxRetentionFiles;
    public Integer maxDirectorySize;

    /**
     * Defaults: both check modes Never, 30 retention days, 1000 files and 5242880 (5 × 1024 ×
     * 1024) for maxDirectorySize; both log levels start null.
     */
    public Builder() {
      this.wifiStateCheck = WifiStateCheckMode.Never;
      this.chargingStateCheck = ChargingStateCheckMode.Never;
      this.maxRetentionDays = Short.valueOf((short)30);
      this.maxRetentionFiles = Short.valueOf((short)1000);
      this.maxDirectorySize = 5242880;
    }

    public SdkLogConfig build() {
      return new SdkLogConfig(this);
    }

    /**
     * Restores exactly the constructor's defaults, so a builder reused with read(Protocol,
     * Builder) does not carry values over from an earlier read.
     */
    @Override
    public void reset() {
      this.saveLevel = null;
      this.uploadLevel = null;
      this.wifiStateCheck = WifiStateCheckMode.Never;
      this.chargingStateCheck = ChargingStateCheckMode.Never;
      this.maxRetentionDays = Short.valueOf((short)30);
      this.maxRetentionFiles = Short.valueOf((short)1000);
      this.maxDirectorySize = 5242880;
    }
  }

  private static final class SdkLogConfigAdapter implements Adapter<SdkLogConfig, SdkLogConfig.Builder> {
    public SdkLogConfigAdapter() {}

    /**
     * Writes each field as begin, value, end, and skips null fields entirely. Field ids (1, 2,
     * 4–8) and type ids must match what read() expects: enums go out as their int value with type
     * id 8, shorts with type id 6.
     */
    public void write(Protocol ov, SdkLogConfig struct) throws IOException {
      ov.writeStructBegin("SdkLogConfig");
      if (struct.saveLevel != null) {
        ov.writeFieldBegin("save_level", 1, (byte)8);
        ov.writeI32(struct.saveLevel.value);
        ov.writeFieldEnd();
      }

      if (struct.uploadLevel != null) {
        ov.writeFieldBegin("upload_level", 2, (byte)8);
        ov.writeI32(struct.uploadLevel.value);
        ov.writeFieldEnd();
      }

      if (struct.wifiStateCheck != null) {
        ov.writeFieldBegin("wifi_state_check", 4, (byte)8);
        ov.writeI32(struct.wifiStateCheck.value);
        ov.writeFieldEnd();
      }

      if (struct.chargingStateCheck != null) {
        ov.writeFieldBegin("charging_state_check", 5, (byte)8);
        ov.writeI32(struct.chargingStateCheck.value);
        ov.writeFieldEnd();
      }

      if (struct.maxRetentionDays != null) {
        ov.writeFieldBegin("max_retention_days", 6, (byte)6);
        ov.writeI16(struct.maxRetentionDays);
        ov.writeFieldEnd();
      }

      if (struct.maxRetentionFiles != null) {
        ov.writeFieldBegin("max_retention_files", 7, (byte)6);
        ov.writeI16(struct.maxRetentionFiles);
        ov.writeFieldEnd();
      }

      if (struct.maxDirectorySize != null) {
        ov.writeFieldBegin("max_directory_size", 8, (byte)8);
        ov.writeI32(struct.maxDirectorySize);
        ov.writeFieldEnd();
      }

      // read() detects this stop marker as type id 0 and ends its loop there.
      ov.writeFieldStop();
      ov.writeStructEnd();
    }

    /**
     * Loops over fields until the stop marker. Unknown ids, and known ids sent with an unexpected
     * type id, are skipped with ProtocolUtil.skip rather than failing, and the builder keeps its
     * previous value. Example: a field 6 sent with type 8 is skipped, and maxRetentionDays stays
     * 30 on a fresh builder.
     */
    public SdkLogConfig read(Protocol ov, SdkLogConfig.Builder builder) throws IOException {
      ov.readStructBegin();

      while(true) {
        FieldMetadata field = ov.readFieldBegin();
        // Type id 0 is the stop marker written by writeFieldStop; readStructEnd runs before
        // build().
        if (field.typeId == 0) {
          ov.readStructEnd();
          return builder.build();
        }

        switch(field.fieldId) {
          case 1:
            if (field.typeId == 8) {
              // Enum ints are turned back into enums with findByValue, mirroring the .value that
              // write() emits.
              builder.saveLevel = LogLevel.findByValue(ov.readI32());
            } else {
              ProtocolUtil.skip(ov, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == 8) {
              builder.uploadLevel = LogLevel.findByValue(ov.readI32());
            } else {
              ProtocolUtil.skip(ov, field.typeId);
            }
            break;
          // Id 3 has no field in this struct, so it is skipped like any unknown id.
          case 3:
          default:
            ProtocolUtil.skip(ov, field.typeId);
            break;
          case 4:
            if (field.typeId == 8) {
              builder.wifiStateCheck = WifiStateCheckMode.findByValue(ov.readI32());
            } else {
              ProtocolUtil.skip(ov, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == 8) {
              builder.chargingStateCheck = ChargingStateCheckMode.findByValue(ov.readI32());
            } else {
              ProtocolUtil.skip(ov, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == 6) {
              builder.maxRetentionDays = ov.readI16();
            } else {
              ProtocolUtil.skip(ov, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == 6) {
              builder.maxRetentionFiles = ov.readI16();
            } else {
              ProtocolUtil.skip(ov, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == 8) {
              builder.maxDirectorySize = ov.readI32();
            } else {
              ProtocolUtil.skip(ov, field.typeId);
            }
        }

        // Runs after every field, handled or skipped, pairing each readFieldBegin.
        ov.readFieldEnd();
      }
    }

    public SdkLogConfig read(Protocol ov) throws IOException {
      return this.read(ov, new SdkLogConfig.Builder());
    }
  }
}
