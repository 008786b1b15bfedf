package com.gallevo.sdk.core;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * DataPoint class, represents a single unit of data gathered by the SDK.
 */
public abstract class DataPoint extends GallevoParcelable implements Timestamped {

  public static final String LOG_TAG = "DataPoint";

  public long timestamp;

  public DataPoint() {}

  public DataPoint(final DataPoint source) {
    this.timestamp = source.timestamp;
  }

  public abstract int uploadSizeBytes();

  /**
   * Exports only non-null String, primitive, ValueEnum and enum fields; other field types are
   * skipped silently.
   */
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> map = new HashMap<>();
    Field[] fields = GallevoUtil.getDataPointFields(this.getClass());

    try {
      for (Field field : fields) {
        Class<?> type = field.getType();
        // Field must satisfy either of the condition:
        // * Field is of type primitive.
        // * Field is of type String or subclass of String.
        // * Field is of type ValueEnum.
        // * Field is of type enum.
        if (field.get(this) != null) {
          if (String.class.isAssignableFrom(type) || type.isPrimitive()) {
            map.put(field.getName(), field.get(this));
          } else if (ValueEnum.class.isAssignableFrom(type)) {
            // ValueEnum fields are uploaded by numeric value, plain enums by name.
            map.put(field.getName(), ((ValueEnum) field.get(this)).getValue());
          } else if (type.isEnum()) {
            map.put(field.getName(), ((Enum) field.get(this)).name());
          }
        }
      }
    } catch (IllegalAccessException iae) {
      SdkLogger.debug(LOG_TAG, "asMapForUpload", iae.toString());
    }

    return map;
  }

  @Override
  public int hashCode() {
    // Equality and hash use only the timestamp, so distinct points with the same time collide in
    // sets and maps.
    return (int) (timestamp ^ (timestamp >>> 32));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof DataPoint)) {
      return false;
    }

    DataPoint that = (DataPoint) o;

    return timestamp == that.timestamp;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }
}
