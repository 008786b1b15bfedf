/*
 * Immutable Thrift-style struct holding the upload conditions for one DataType: the type plus
 * flags for Wi-Fi only, charging only and debug upload only. Values are set on the mutable
 * DataTypeUploadConfigBuilder and frozen by build(). ADAPTER writes an instance through a thrifty
 * Protocol and reads one back into a builder. On the wire the flags use field ids 1 to 3 and
 * dataType uses id 4. Reading matches fields by these ids, not by their order, so the ids must
 * stay stable for stored or sent data to keep reading.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

final public class DataTypeUploadConfig {
  public final DataType dataType;
  /**
   * A flag is null only if a caller sets it so on the builder, since the builder starts every flag
   * at false.
   */
  public final Boolean onlyOnWifi;
  public final Boolean onlyWhenCharging;
  public final Boolean onlyOnDebugUpload;

  private DataTypeUploadConfig(DataTypeUploadConfigBuilder builder) {
    this.dataType = builder.dataType;
    this.onlyOnWifi = builder.onlyOnWifi;
    this.onlyWhenCharging = builder.onlyWhenCharging;
    this.onlyOnDebugUpload = builder.onlyOnDebugUpload;
  }
  /**
   * Shared adapter with no fields of its own; the same instance serves every read and write.
   */
  public static final Adapter<DataTypeUploadConfig, DataTypeUploadConfigBuilder>
ADAPTER = new DataTypeUploadConfigAdapter();
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DataTypeUploadConfig)) return false;
    DataTypeUploadConfig o = (DataTypeUploadConfig) other;
    boolean equal = true;
    // Each field compares by reference first, so two nulls are equal, and then by equals(). A null
    // on this side against a value on the other side is unequal.
    equal = equal && (this.dataType == o.dataType ||
        (this.dataType != null && this.dataType.equals(o.dataType)));
    equal = equal && (this.onlyOnWifi == o.onlyOnWifi ||
        (this.onlyOnWifi != null && this.onlyOnWifi.equals(o.onlyOnWifi)));
    equal = equal && (this.onlyWhenCharging == o.onlyWhenCharging ||
        (this.onlyWhenCharging != null && this.onlyWhenCharging.equals(o.onlyWhenCharging)));
    equal = equal && (this.onlyOnDebugUpload == o.onlyOnDebugUpload ||
        (this.onlyOnDebugUpload != null && this.onlyOnDebugUpload.equals(o.onlyOnDebugUpload)));
    return equal;
  }

  @Override
  public int hashCode() {
    // Mixes in each field by XOR followed by multiplication, with a null field adding 0, and int
    // overflow simply wraps. The same four fields feed equals and hashCode, so equal objects get
    // equal hashes.
    int hash = 16777619;
    hash = (hash ^ (this.dataType == null ? 0 : this.dataType.hashCode())) * 0x811c9dc5;
    hash = (hash ^ (this.onlyOnWifi == null ? 0 : this.onlyOnWifi.hashCode())) * 0x811c9dc5;
    hash = (hash ^ (this.onlyWhenCharging == null ? 0 : this.onlyWhenCharging.hashCode())) * 0x811c9dc5;
    hash = (hash ^ (this.onlyOnDebugUpload == null ? 0 : this.onlyOnDebugUpload.hashCode())) * 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("DataTypeUploadConfig")
        .append("{")
        .append("dataType=").append(dataType)
        .append(", ").append("only_on_wifi=").append(onlyOnWifi)
        .append(", ").append("only_when_charging=").append(onlyWhenCharging)
        .append(", ").append("only_on_debug_upload=").append(onlyOnDebugUpload)
        .append("}")
        .toString();
  }

  public static final class DataTypeUploadConfigBuilder implements StructBuilder<DataTypeUploadConfig> {
    public DataType dataType;
    /**
     * With these defaults, input that lacks a flag reads as false, not null. dataType has no
     * default and stays null when field 4 is absent.
     */
    public Boolean onlyOnWifi = false;
    public Boolean onlyWhenCharging = false;
    public Boolean onlyOnDebugUpload = false;
    public DataTypeUploadConfigBuilder() {
    }
    public DataTypeUploadConfig build() {
      return new DataTypeUploadConfig(this);
    }

    @Override
    public void reset() {
      // Restores the field initializer values so the builder can be reused for another read.
      this.dataType = null;
      this.onlyOnWifi = false;
      this.onlyWhenCharging = false;
      this.onlyOnDebugUpload = false;
    }
  }
  private static final class DataTypeUploadConfigAdapter implements Adapter<DataTypeUploadConfig,
        DataTypeUploadConfigBuilder> {
    public DataTypeUploadConfigAdapter() {
    }

    @Override
    public void write(Protocol writer, DataTypeUploadConfig object) throws IOException {
      writer.writeStructBegin("DataTypeUploadConfig");
      // A null field is left off the wire entirely, and the reader then keeps its builder value
      // for it.
      if (object.dataType != null) {
        // Type id 8 is the Thrift i32 type; the enum is sent as its numeric value, not its name.
        writer.writeFieldBegin("dataType", 4, (byte) 8);
        writer.writeI32(object.dataType.value);
        writer.writeFieldEnd();
      }
      if (object.onlyOnWifi != null) {
        // Type id 2 is the Thrift bool type.
        writer.writeFieldBegin("only_on_wifi", 1, (byte) 2);
        MessageUtil.writeBoolean(object.onlyOnWifi, writer);
      }
      if (object.onlyWhenCharging != null) {
        writer.writeFieldBegin("only_when_charging", 2, (byte) 2);
        MessageUtil.writeBoolean(object.onlyWhenCharging, writer);
      }
      if (object.onlyOnDebugUpload != null) {
        writer.writeFieldBegin("only_on_debug_upload", 3, (byte) 2);
        MessageUtil.writeBoolean(object.onlyOnDebugUpload, writer);
      }
      writer.writeFieldStop();
      writer.writeStructEnd();
    }

    @Override
    public DataTypeUploadConfig read(Protocol reader) throws IOException {
      return read(reader, new DataTypeUploadConfigBuilder());
    }

    public DataTypeUploadConfig read(Protocol reader,
                                  DataTypeUploadConfigBuilder builder) throws IOException {
      reader.readStructBegin();
      while (true) {
        FieldMetadata tag = reader.readFieldBegin();
        // Type id 0 is the stop marker written by writeFieldStop, and it ends the struct.
        if (tag.typeId == 0) {
          break;
        }
        // A known id with an unexpected type is skipped rather than causing a failure, and so is
        // any unknown id, so input with extra or changed fields still parses.
        switch (tag.fieldId) {
          case 1:
            if (tag.typeId == 2) {
              builder.onlyOnWifi = reader.readBool();
            } else {
              ProtocolUtil.skip(reader, tag.typeId);
            }
            break;
          case 2:
            if (tag.typeId == 2) {
              builder.onlyWhenCharging = reader.readBool();
            } else {
              ProtocolUtil.skip(reader, tag.typeId);
            }
            break;
          case 3:
            if (tag.typeId == 2) {
              builder.onlyOnDebugUpload = reader.readBool();
            } else {
              ProtocolUtil.skip(reader, tag.typeId);
            }
            break;
          case 4:
            if (tag.typeId == 8) {
              builder.dataType = DataType.findByValue(reader.readI32());
            } else {
              ProtocolUtil.skip(reader, tag.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(reader, tag.typeId);
        }
        reader.readFieldEnd();
      }
      reader.readStructEnd();
      // Fields that never appear in the input keep whatever the passed builder already held, so a
      // reused builder should be reset first.
      return builder.build();
    }
  }
}
