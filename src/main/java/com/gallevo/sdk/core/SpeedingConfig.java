/*
 * Immutable Thrift-style struct holding the single usePostedSpeedLimit flag. It is built from
 * SpeedingConfigBuilder, and the shared ADAPTER writes it and reads it back, with the flag as
 * field id 1 of bool type.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

final public class SpeedingConfig {
  public final Boolean usePostedSpeedLimit;

  private SpeedingConfig(SpeedingConfigBuilder builder) {
    this.usePostedSpeedLimit = builder.usePostedSpeedLimit;
  }
  public static final Adapter<SpeedingConfig, SpeedingConfigBuilder>
ADAPTER = new SpeedingConfigAdapter();
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof SpeedingConfig)) return false;
    SpeedingConfig o = (SpeedingConfig) other;
    boolean equal = true;
    // Two nulls compare equal; otherwise equals() decides.
    equal = equal && (this.usePostedSpeedLimit == o.usePostedSpeedLimit ||
        (this.usePostedSpeedLimit != null && this.usePostedSpeedLimit.equals(o.usePostedSpeedLimit)));
    return equal;
  }

  @Override
  public int hashCode() {
    // Uses the same XOR-then-multiply mix as DataTypeUploadConfig, with a null flag adding 0.
    int hash = 16777619;
    hash = (hash ^ (this.usePostedSpeedLimit == null ? 0 : this.usePostedSpeedLimit.hashCode())) * 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("SpeedingConfig")
        .append("{")
        .append("use_posted_speed_limit=").append(usePostedSpeedLimit)
        .append("}")
        .toString();
  }

  public static final class SpeedingConfigBuilder implements StructBuilder<SpeedingConfig> {
    /**
     * Defaults to false, so input without field 1 reads as false rather than null.
     */
    public Boolean usePostedSpeedLimit = false;
    public SpeedingConfigBuilder() {
    }
    public SpeedingConfig build() {
      return new SpeedingConfig(this);
    }

    @Override
    public void reset() {
      this.usePostedSpeedLimit = false;
    }
  }
  private static final class SpeedingConfigAdapter implements Adapter<SpeedingConfig,
        SpeedingConfigBuilder> {
    public SpeedingConfigAdapter() {
    }

    @Override
    public void write(Protocol writer, SpeedingConfig object) throws IOException {
      writer.writeStructBegin("SpeedingConfig");
      // A null flag produces an empty struct that contains only the stop marker.
      if (object.usePostedSpeedLimit != null) {
        writer.writeFieldBegin("use_posted_speed_limit", 1, (byte) 2);
        MessageUtil.writeBoolean(object.usePostedSpeedLimit, writer);
      }
      writer.writeFieldStop();
      writer.writeStructEnd();
    }

    @Override
    public SpeedingConfig read(Protocol reader) throws IOException {
      return read(reader, new SpeedingConfigBuilder());
    }

    public SpeedingConfig read(Protocol reader,
                                  SpeedingConfigBuilder builder) throws IOException {
      reader.readStructBegin();
      while (true) {
        FieldMetadata tag = reader.readFieldBegin();
        // Type id 0 is the field stop that ends the struct.
        if (tag.typeId == 0) {
          break;
        }
        // Field 1 with a non-bool type is skipped, and so is any other field id, so unknown or
        // changed input still parses.
        switch (tag.fieldId) {
          case 1:
            if (tag.typeId == 2) {
              builder.usePostedSpeedLimit = reader.readBool();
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
      // When field 1 is absent, a reused builder keeps its previous value unless reset() ran
      // first.
      return builder.build();
    }
  }
}
