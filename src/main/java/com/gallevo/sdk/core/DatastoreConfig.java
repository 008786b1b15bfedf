/*
 * Immutable Thrift struct of datastore retention settings: two per-platform lists of
 * ConfigOverride cleanup entries and two short retention limits. Instances come only from Builder,
 * whose retention defaults are 3 days and 30 hours, and the constructor wraps non-null lists in
 * unmodifiable views. ADAPTER writes the non-null fields under ids 1 to 4 and reads them back into
 * a Builder before calling build. On read, unknown ids and fields of the wrong wire type are
 * skipped, so absent values keep the Builder defaults. equals and hashCode cover all four fields
 * and treat null as a value.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Datastore config
 */
public final class DatastoreConfig {
  /**
   * Custom cleanup policy for Android data types
   */
  public final List<ConfigOverride> customDataTypesCleanupAndroid;
  /**
   * Custom cleanup policy for iOS data types
   */
  public final List<ConfigOverride> customDataTypesCleanupIos;
  /**
   * The maximum number of days that non-trip related data should be stored on
   * the device
   */
  public final Short maxDefaultNonTripRetentionDays;
  /**
   * The maximum number of hours that trip related data should be stored on the
   * device
   */
  public final Short maxDefaultTripDataRetentionHours;


  private DatastoreConfig(Builder builder) {
    // A null list stays null rather than becoming empty, so write omits the field entirely instead
    // of sending an empty list.
    this.customDataTypesCleanupAndroid = builder.customDataTypesCleanupAndroid == null ? null : Collections.unmodifiableList(builder.customDataTypesCleanupAndroid);
    this.customDataTypesCleanupIos = builder.customDataTypesCleanupIos == null ? null : Collections.unmodifiableList(builder.customDataTypesCleanupIos);
    this.maxDefaultNonTripRetentionDays = builder.maxDefaultNonTripRetentionDays;
    this.maxDefaultTripDataRetentionHours = builder.maxDefaultTripDataRetentionHours;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (other == null) {
      return false;
    }
    if (!(other instanceof DatastoreConfig)) {
      return false;
    }
    DatastoreConfig that = (DatastoreConfig) other;
    // Each field matches when both references are the same, which covers both being null, or when
    // the non-null one equals the other.
    return (this.customDataTypesCleanupAndroid == that.customDataTypesCleanupAndroid || (this.customDataTypesCleanupAndroid != null && this.customDataTypesCleanupAndroid.equals(that.customDataTypesCleanupAndroid))) && (this.customDataTypesCleanupIos == that.customDataTypesCleanupIos || (this.customDataTypesCleanupIos != null && this.customDataTypesCleanupIos.equals(that.customDataTypesCleanupIos))) && (this.maxDefaultNonTripRetentionDays == that.maxDefaultNonTripRetentionDays || (this.maxDefaultNonTripRetentionDays != null && this.maxDefaultNonTripRetentionDays.equals(that.maxDefaultNonTripRetentionDays))) && (this.maxDefaultTripDataRetentionHours == that.maxDefaultTripDataRetentionHours || (this.maxDefaultTripDataRetentionHours != null && this.maxDefaultTripDataRetentionHours.equals(that.maxDefaultTripDataRetentionHours)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed, then for each field XORs in the field's hash (0 for null) and
    // multiplies. Int overflow during the multiplication wraps silently, which is expected here.
    // Field order matters, so swapping two fields' values changes the hash.
    int hash = 16777619;
    hash = (hash ^ (customDataTypesCleanupAndroid == null ? 0 : customDataTypesCleanupAndroid.hashCode())) * -2128831035;
    hash = (hash ^ (customDataTypesCleanupIos == null ? 0 : customDataTypesCleanupIos.hashCode())) * -2128831035;
    hash = (hash ^ (maxDefaultNonTripRetentionDays == null ? 0 : maxDefaultNonTripRetentionDays.hashCode())) * -2128831035;
    hash = (hash ^ (maxDefaultTripDataRetentionHours == null ? 0 : maxDefaultTripDataRetentionHours.hashCode())) * -2128831035;
    return hash;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("DatastoreConfig");
    // Labels use the wire field names, not the Java field names.
    sb.append("{custom_data_types_cleanup_config_android=").append(customDataTypesCleanupAndroid);
    sb.append(", custom_data_types_cleanup_config_ios=").append(customDataTypesCleanupIos);
    sb.append(", max_default_non_trip_retention_days=").append(maxDefaultNonTripRetentionDays);
    sb.append(", max_default_trip_data_retention_hours=").append(maxDefaultTripDataRetentionHours);
    sb.append("}");
    return sb.toString();
  }

  /**
   * A single shared adapter instance serves both directions.
   */
  public static final Adapter<DatastoreConfig, Builder> ADAPTER = new DatastoreConfigAdapter();

  public static final class Builder implements StructBuilder<DatastoreConfig> {
    public List<ConfigOverride> customDataTypesCleanupAndroid;

    public List<ConfigOverride> customDataTypesCleanupIos;

    /**
     * These defaults are what a decoded struct ends up with when field 3 or 4 is absent from the
     * payload.
     */
    public Short maxDefaultNonTripRetentionDays = (short) 3;

    public Short maxDefaultTripDataRetentionHours = (short) 30;

    public Builder() {
    }

    /**
     * The Builder can be reused after build; a later build reflects whatever its fields hold at
     * that time.
     */
    public DatastoreConfig build() {
      return new DatastoreConfig(this);
    }

    @Override
    public void reset() {
      // Lists go back to null, but the two retention limits return to their defaults of 3 and 30
      // rather than null.
      this.customDataTypesCleanupAndroid = null;
      this.customDataTypesCleanupIos = null;
      this.maxDefaultNonTripRetentionDays = (short) 3;
      this.maxDefaultTripDataRetentionHours = (short) 30;
    }
  }

  private static final class DatastoreConfigAdapter implements Adapter<DatastoreConfig, Builder> {
    private DatastoreConfigAdapter() {
    }

    @Override
    public void write(Protocol protocol, DatastoreConfig struct
    ) throws IOException {
      // Type id 15 marks a list field whose elements, tagged 12, are each written by
      // ConfigOverride.ADAPTER. Type id 6 is paired with writeI16 for the two shorts.
      protocol.writeStructBegin("DatastoreConfig");
      if (struct.customDataTypesCleanupAndroid != null) {
        protocol.writeFieldBegin("custom_data_types_cleanup_config_android", 1, (byte) 15);
        protocol.writeListBegin((byte) 12, struct.customDataTypesCleanupAndroid.size());
        for (ConfigOverride item : struct.customDataTypesCleanupAndroid) {
          ConfigOverride.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.customDataTypesCleanupIos != null) {
        protocol.writeFieldBegin("custom_data_types_cleanup_config_ios", 2, (byte) 15);
        protocol.writeListBegin((byte) 12, struct.customDataTypesCleanupIos.size());
        for (ConfigOverride item : struct.customDataTypesCleanupIos) {
          ConfigOverride.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.maxDefaultNonTripRetentionDays != null) {
        protocol.writeFieldBegin("max_default_non_trip_retention_days", 3, (byte) 6);
        protocol.writeI16(struct.maxDefaultNonTripRetentionDays);
        protocol.writeFieldEnd();
      }
      if (struct.maxDefaultTripDataRetentionHours != null) {
        protocol.writeFieldBegin("max_default_trip_data_retention_hours", 4, (byte) 6);
        protocol.writeI16(struct.maxDefaultTripDataRetentionHours);
        protocol.writeFieldEnd();
      }
      // The stop marker is what makes the read loop terminate, because read breaks on type id 0.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public DatastoreConfig read(Protocol protocol
    ) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public DatastoreConfig read(Protocol protocol, Builder builder) throws IOException {
      // Reads fields until the stop marker, in any order. A repeated field id overwrites the
      // earlier value in the builder.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata schemeField = protocol.readFieldBegin();
        // Type id 0 is the stop marker emitted by writeFieldStop.
        if (schemeField.typeId == 0) {
          break;
        }
        switch (schemeField.fieldId) {
          case 1:
            // A field with an unexpected wire type is skipped so the stream stays aligned, and the
            // builder keeps its previous value.
            if (schemeField.typeId == 15) {
              {
                ListMetadata listMetadata = protocol.readListBegin();
                // The list is presized from the count declared in the stream, and exactly that
                // many elements are read.
                List<ConfigOverride> items = new ArrayList<ConfigOverride>(listMetadata.size);
                ConfigOverride item;
                for (int i = 0; i < listMetadata.size; i++) {
                  item = ConfigOverride.ADAPTER.read(protocol);
                  items.add(item);
                }
                protocol.readListEnd();
                builder.customDataTypesCleanupAndroid = items;
              }
            } else {
              ProtocolUtil.skip(protocol, schemeField.typeId);
            }
            break;
          case 2:
            if (schemeField.typeId == 15) {
              {
                ListMetadata listMetadata = protocol.readListBegin();
                List<ConfigOverride> items = new ArrayList<ConfigOverride>(listMetadata.size);
                ConfigOverride item;
                for (int i = 0; i < listMetadata.size; i++) {
                  item = ConfigOverride.ADAPTER.read(protocol);
                  items.add(item);
                }
                protocol.readListEnd();
                builder.customDataTypesCleanupIos = items;
              }
            } else {
              ProtocolUtil.skip(protocol, schemeField.typeId);
            }
            break;
          case 3:
            if (schemeField.typeId == 6) {
              builder.maxDefaultNonTripRetentionDays = protocol.readI16();
            } else {
              ProtocolUtil.skip(protocol, schemeField.typeId);
            }
            break;
          case 4:
            if (schemeField.typeId == 6) {
              builder.maxDefaultTripDataRetentionHours = protocol.readI16();
            } else {
              ProtocolUtil.skip(protocol, schemeField.typeId);
            }
            break;
          // Ids other than 1 to 4 are skipped, so payloads carrying extra fields still decode.
          default:
            ProtocolUtil.skip(protocol, schemeField.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fields absent from the payload keep the Builder defaults. For example, a payload with only
      // field 4 set to 12 yields null lists, 3 retention days and 12 retention hours.
      return builder.build();
    }
  }
}
