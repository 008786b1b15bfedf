/*
 * Holds two optional flags, enabled and requireFeatures, and converts them to and from the Thrift
 * struct "DvpConfig" through ADAPTER. A struct is made only by filling a DvpConfigBuilder and
 * calling build, which copies the builder's fields. The adapter writes only the fields that are
 * non-null. On reading, it fills a builder until the stop field, and any field not present stays
 * null. equals and hashCode compare the two flags, treating null as a value of its own.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

/**
 * Driver/passenger classification settings of the trip detection config, serialized through
 * ADAPTER as the Thrift struct "DvpConfig".
 */
final public class DvpConfig {
  /**
   * Null means the field was absent and is not written, so null and false stay distinct on the
   * wire.
   */
  public final Boolean enabled;
  public final Boolean requireFeatures;

  private DvpConfig(DvpConfigBuilder builder) {
    this.enabled = builder.enabled;
    this.requireFeatures = builder.requireFeatures;
  }
  public static final Adapter<DvpConfig, DvpConfigBuilder> ADAPTER = new DvpConfigAdapter();

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DvpConfig)) return false;
    DvpConfig o = (DvpConfig) other;
    // Two nulls are equal, and a null never equals a set flag, for both fields.
    return (this.enabled == o.enabled || (this.enabled != null && this.enabled.equals(o.enabled)))
        && (this.requireFeatures == o.requireFeatures
        || (this.requireFeatures != null && this.requireFeatures.equals(o.requireFeatures)));
  }

  @Override
  public int hashCode() {
    // Same mix as the inline DvpConfig hash in AutoStartConfig.hashCode.
    int hash = 16777619;
    // Each field is XORed into the running hash and then multiplied, and a null field adds 0, so
    // the order of fields changes the result.
    hash = (hash ^ (this.enabled == null ? 0 : this.enabled.hashCode())) * 0x811c9dc5;
    hash = (hash ^ (this.requireFeatures == null ? 0 : this.requireFeatures.hashCode())) * 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    return new StringBuilder().append("DvpConfig")
        .append("{")
        .append("enabled=").append(enabled)
        .append(", require_features=").append(requireFeatures)
        .append("}")
        .toString();
  }

  public static final class DvpConfigBuilder implements StructBuilder<DvpConfig> {
    public Boolean enabled;
    public Boolean requireFeatures;

    public DvpConfigBuilder() {
    }

    /**
     * The struct copies the builder's current values, so the builder can be changed or reset
     * afterwards without affecting it.
     */
    public DvpConfig build() {
      return new DvpConfig(this);
    }

    @Override
    public void reset() {
      // Clearing to null lets one builder be reused for another read without carrying old flags
      // forward.
      this.enabled = null;
      this.requireFeatures = null;
    }
  }

  private static final class DvpConfigAdapter implements Adapter<DvpConfig, DvpConfigBuilder> {
    @Override
    public void write(Protocol writer, DvpConfig struct) throws IOException {
      writer.writeStructBegin("DvpConfig");
      if (struct.enabled != null) {
        // Field ids 1 and 2 with type 2, the Thrift bool type, must match the ids and type the
        // reader checks.
        writer.writeFieldBegin("enabled", 1, (byte) 2);
        MessageUtil.writeBoolean(struct.enabled, writer);
      }
      if (struct.requireFeatures != null) {
        writer.writeFieldBegin("require_features", 2, (byte) 2);
        MessageUtil.writeBoolean(struct.requireFeatures, writer);
      }
      // The stop field ends the struct, and it is what read's loop waits for.
      writer.writeFieldStop();
      writer.writeStructEnd();
    }

    @Override
    public DvpConfig read(Protocol reader) throws IOException {
      return read(reader, new DvpConfigBuilder());
    }

    @Override
    public DvpConfig read(Protocol reader, DvpConfigBuilder builder) throws IOException {
      reader.readStructBegin();
      while (true) {
        FieldMetadata field = reader.readFieldBegin();
        // Type id 0 is the stop field written by writeFieldStop, and it ends the loop.
        if (field.typeId == 0) {
          break;
        }
        // Unknown ids and a known id with another type are skipped.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == 2) {
              builder.enabled = reader.readBool();
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == 2) {
              builder.requireFeatures = reader.readBool();
            } else {
              ProtocolUtil.skip(reader, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(reader, field.typeId);
        }
        reader.readFieldEnd();
      }
      reader.readStructEnd();
      return builder.build();
    }
  }
}
