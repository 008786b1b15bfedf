package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;
import com.gallevo.sdk.core.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * The upload progress of the client, per data type: the timestamp of the last point uploaded, of
 * the last event-data point uploaded and of the last point saved. A type not uploaded yet reads 0.
 */
public class ClientSnapshot extends DataPoint {

  /**
   * The maps are final but mutable. Each setter overwrites the entry for its type.
   */
  public final Map<DataType, Long> uploadWatermarks = new HashMap<>();
  public final Map<DataType, Long> eventDataUploadWatermarks = new HashMap<>();
  public final Map<DataType, Long> maxSavedTimestamps = new HashMap<>();

  public ClientSnapshot() {
  }

  public long getUploadWatermark(DataType dataType) {
    return valueOf(uploadWatermarks, dataType);
  }

  public void setUploadWatermark(DataType dataType, long timestamp) {
    uploadWatermarks.put(dataType, timestamp);
  }

  public long getEventDataUploadWatermark(DataType dataType) {
    return valueOf(eventDataUploadWatermarks, dataType);
  }

  public void setEventDataUploadWatermark(DataType dataType, long timestamp) {
    eventDataUploadWatermarks.put(dataType, timestamp);
  }

  public void setMaxSavedTimestamp(DataType dataType, long timestamp) {
    maxSavedTimestamps.put(dataType, timestamp);
  }

  private static long valueOf(Map<DataType, Long> map, DataType dataType) {
    Long value = map.get(dataType);
    // A missing entry reads 0, the same as a stored 0.
    return value == null ? 0L : value;
  }

  @Override
  public int uploadSizeBytes() {
    // Counts 8 bytes plus 16 per entry. Example: 2 upload, 1 event-data and 3 saved entries give 8
    // + 16 * 6 = 104.
    return 8 + 16 * (uploadWatermarks.size() + eventDataUploadWatermarks.size()
        + maxSavedTimestamps.size());
  }

  /**
   * The maps go out keyed by data type name.
   */
  @Override
  public Map<String, Object> asMapForUpload() {
    Map<String, Object> map = super.asMapForUpload();
    map.put("upload_watermarks", byName(uploadWatermarks));
    map.put("event_data_upload_watermarks", byName(eventDataUploadWatermarks));
    map.put("max_saved_timestamps", byName(maxSavedTimestamps));
    return map;
  }

  /**
   * Keys become enum constant names, so renaming a DataType constant changes the uploaded keys.
   */
  private static Map<String, Object> byName(Map<DataType, Long> map) {
    Map<String, Object> result = new HashMap<>();
    for (Map.Entry<DataType, Long> entry : map.entrySet()) {
      result.put(entry.getKey().name(), entry.getValue());
    }
    return result;
  }
}
