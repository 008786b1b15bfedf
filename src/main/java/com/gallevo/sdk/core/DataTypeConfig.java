/*
 * Holds one optional Thrift field (id 1, i32) naming a DataType, with a builder to assemble it and
 * an adapter to move it to and from a Thrift Protocol. write emits the field only when dataType is
 * set. read loops over incoming fields until the stop marker, fills the builder from field 1,
 * skips every other field, and builds the result. equals and hashCode depend on dataType alone.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * One additional data type to generate (MiscSdkConfig), serialized through ADAPTER as the Thrift
 * struct "DataTypeConfig".
 */
final public class DataTypeConfig {
  public final DataType dataType;

  private DataTypeConfig(DataTypeConfigBuilder builder) {
    this.dataType = builder.dataType;
  }
  public static final Adapter<DataTypeConfig, DataTypeConfigBuilder> ADAPTER = new DataTypeConfigAdapter();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DataTypeConfig)) return false;
    DataTypeConfig o = (DataTypeConfig) other;
    // Two configs are equal when both dataTypes are the same constant, both are null, or equals
    // holds.
    return this.dataType == o.dataType || (this.dataType != null && this.dataType.equals(o.dataType));
  }

  @Override
  public int hashCode() {
    int hash = 16777619;
    // A null dataType contributes 0, and int multiplication wraps on overflow.
    hash = (hash ^ (this.dataType == null ? 0 : this.dataType.hashCode())) * 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("DataTypeConfig")
        .append("{")
        .append("data_type=").append(dataType)
        .append("}")
        .toString();
  }

  public static final class DataTypeConfigBuilder implements StructBuilder<DataTypeConfig> {
    public DataType dataType;

    public DataTypeConfigBuilder() {
    }

    public DataTypeConfig build() {
      return new DataTypeConfig(this);
    }

    @Override
    public void reset() {
      // Clears the field so the builder can be reused for another struct.
      this.dataType = null;
    }
  }

  private static final class DataTypeConfigAdapter implements Adapter<DataTypeConfig, DataTypeConfigBuilder> {
    @Override
    public void write(Protocol writer, DataTypeConfig struct) throws IOException {
      writer.writeStructBegin("DataTypeConfig");
      // A null dataType writes no field, so reading it back leaves dataType null.
      if (struct.dataType != null) {
        // Type id 8 is Thrift's i32, and 1 is the field id that read matches.
        writer.writeFieldBegin("data_type", 1, (byte) 8);
        writer.writeI32(struct.dataType.value);
        writer.writeFieldEnd();
      }
      // The stop marker ends the struct; read relies on it to leave its loop.
      writer.writeFieldStop();
      writer.writeStructEnd();
    }

    @Override
    public DataTypeConfig read(Protocol reader) throws IOException {
      // A fresh builder is used, so fields missing from the input stay null.
      return read(reader, new DataTypeConfigBuilder());
    }

    @Override
    public DataTypeConfig read(Protocol reader, DataTypeConfigBuilder builder) throws IOException {
      reader.readStructBegin();
      while (true) {
        FieldMetadata field = reader.readFieldBegin();
        // Type id 0 is the stop marker that write emits.
        if (field.typeId == 0) {
          break;
        }
        // Field 1 is used only when its type is i32. The same id with another type is skipped,
        // like unknown fields.
        if (field.fieldId == 1 && field.typeId == 8) {
          builder.dataType = DataType.findByValue(reader.readI32());
        } else {
          ProtocolUtil.skip(reader, field.typeId);
        }
        reader.readFieldEnd();
      }
      reader.readStructEnd();
      // The builder is not reset, so a caller-supplied builder keeps its earlier dataType when
      // field 1 is absent.
      return builder.build();
    }
  }
}
