package com.gallevo.sdk.core;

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
    // Lists are wrapped read-only; a null list stays null and is left out when written.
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
    return (this.customDataTypesCleanupAndroid == that.customDataTypesCleanupAndroid || (this.customDataTypesCleanupAndroid != null && this.customDataTypesCleanupAndroid.equals(that.customDataTypesCleanupAndroid))) && (this.customDataTypesCleanupIos == that.customDataTypesCleanupIos || (this.customDataTypesCleanupIos != null && this.customDataTypesCleanupIos.equals(that.customDataTypesCleanupIos))) && (this.maxDefaultNonTripRetentionDays == that.maxDefaultNonTripRetentionDays || (this.maxDefaultNonTripRetentionDays != null && this.maxDefaultNonTripRetentionDays.equals(that.maxDefaultNonTripRetentionDays))) && (this.maxDefaultTripDataRetentionHours == that.maxDefaultTripDataRetentionHours || (this.maxDefaultTripDataRetentionHours != null && this.maxDefaultTripDataRetentionHours.equals(that.maxDefaultTripDataRetentionHours)));
  }

  @Override
  public int hashCode() {
    // Combines each field by xor then multiply, with null fields as zero, matching the
    // null-tolerant equals.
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
    sb.append("{custom_data_types_cleanup_config_android=").append(customDataTypesCleanupAndroid);
    sb.append(", custom_data_types_cleanup_config_ios=").append(customDataTypesCleanupIos);
    sb.append(", max_default_non_trip_retention_days=").append(maxDefaultNonTripRetentionDays);
    sb.append(", max_default_trip_data_retention_hours=").append(maxDefaultTripDataRetentionHours);
    sb.append("}");
    return sb.toString();
  }

  public static final d.j.a.a<DatastoreConfig, Builder> ADAPTER = new DatastoreConfigAdapter();

  public static final class Builder {
    public List<ConfigOverride> customDataTypesCleanupAndroid;

    public List<ConfigOverride> customDataTypesCleanupIos;

    /**
     * Defaults apply when a field is absent from the input: 3 days and 30 hours.
     */
    public Short maxDefaultNonTripRetentionDays = (short) 3;

    public Short maxDefaultTripDataRetentionHours = (short) 30;

    public Builder() {
    }

    public DatastoreConfig build() {
      return new DatastoreConfig(this);
    }
  }

  private static final class DatastoreConfigAdapter implements d.j.a.a<DatastoreConfig, Builder> {
    private DatastoreConfigAdapter() {
    }

    @Override
    public void a(d.j.a.c.f_2 protocol, DatastoreConfig struct
    ) {
      protocol.E0("DatastoreConfig");
      if (struct.customDataTypesCleanupAndroid != null) {
        protocol.u0("custom_data_types_cleanup_config_android", 1, (byte) 15);
        // Each list is written as a list of structs with its size ahead of the items.
        protocol.z0((byte) 12, struct.customDataTypesCleanupAndroid.size());
        for (ConfigOverride item : struct.customDataTypesCleanupAndroid) {
          ConfigOverride.ADAPTER.a(protocol, item);
        }
        protocol.A0();
        protocol.v0();
      }
      if (struct.customDataTypesCleanupIos != null) {
        protocol.u0("custom_data_types_cleanup_config_ios", 2, (byte) 15);
        protocol.z0((byte) 12, struct.customDataTypesCleanupIos.size());
        for (ConfigOverride item : struct.customDataTypesCleanupIos) {
          ConfigOverride.ADAPTER.a(protocol, item);
        }
        protocol.A0();
        protocol.v0();
      }
      if (struct.maxDefaultNonTripRetentionDays != null) {
        protocol.u0("max_default_non_trip_retention_days", 3, (byte) 6);
        protocol.x0(struct.maxDefaultNonTripRetentionDays);
        protocol.v0();
      }
      if (struct.maxDefaultTripDataRetentionHours != null) {
        protocol.u0("max_default_trip_data_retention_hours", 4, (byte) 6);
        protocol.x0(struct.maxDefaultTripDataRetentionHours);
        protocol.v0();
      }
      protocol.w0();
      protocol.F0();
    }

    @Override
    public DatastoreConfig b(d.j.a.c.f_2 protocol
    ) {
      Builder builder = new Builder();
      protocol.k0();
      while (true) {
        d.j.a.c.b_2 schemeField = protocol.i();
        // A stop field type of 0 ends the struct.
        if (schemeField.b == 0) {
          break;
        }
        switch (schemeField.c) {
          case 1:
            if (schemeField.b == 15) {
              {
                d.j.a.c.d_2 listMetadata = protocol.Q();
                // The list is sized from the count read from input.
                List<ConfigOverride> items = new ArrayList<ConfigOverride>(listMetadata.b);
                ConfigOverride item;
                for (int i = 0; i < listMetadata.b; i++) {
                  item = ConfigOverride.ADAPTER.b(protocol);
                  items.add(item);
                }
                protocol.S();
                builder.customDataTypesCleanupAndroid = items;
              }
            } else {
              // A field id with an unexpected type is skipped rather than failing the read.
              d.j.a.e.a.a(protocol, schemeField.b);
            }
            break;
          case 2:
            if (schemeField.b == 15) {
              {
                d.j.a.c.d_2 listMetadata = protocol.Q();
                List<ConfigOverride> items = new ArrayList<ConfigOverride>(listMetadata.b);
                ConfigOverride item;
                for (int i = 0; i < listMetadata.b; i++) {
                  item = ConfigOverride.ADAPTER.b(protocol);
                  items.add(item);
                }
                protocol.S();
                builder.customDataTypesCleanupIos = items;
              }
            } else {
              d.j.a.e.a.a(protocol, schemeField.b);
            }
            break;
          case 3:
            if (schemeField.b == 6) {
              builder.maxDefaultNonTripRetentionDays = protocol.C();
            } else {
              d.j.a.e.a.a(protocol, schemeField.b);
            }
            break;
          case 4:
            if (schemeField.b == 6) {
              builder.maxDefaultTripDataRetentionHours = protocol.C();
            } else {
              d.j.a.e.a.a(protocol, schemeField.b);
            }
            break;
          default:
            // Unknown field ids are skipped, so newer writers stay readable.
            d.j.a.e.a.a(protocol, schemeField.b);
        }
        protocol.k();
      }
      protocol.n0();
      return builder.build();
    }
  }
}
