package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.gallevo.sdk.GallevoEventType;

import org.junit.Test;

public class DataTypeRegistryTest {

  /** The uploader reads each uploaded type's points by class and sends them under that type. */
  @Test
  public void everyUploadedTypeMapsToItsClassAndBack() {
    // Only the types listed in dataTypes are checked; a type the uploader sends must be listed
    // here to be covered.
    for (DataType type : DataTypeRegistry.dataTypes) {
      Class<? extends DataPoint> dataClass = DataTypeRegistry.toDataClass(type);
      // The type's name is the failure message, so a type with no point class is named in the
      // report.
      assertNotNull(type.name(), dataClass);
      assertEquals(type, DataTypeRegistry.toDataType(dataClass));
    }
  }

  /** Feedback on an app event is stored under the driving event that the detector reports. */
  @Test
  public void everyAppEventTypeMapsToADrivingEventAndBack() {
    for (GallevoEventType type : GallevoEventType.values()) {
      // The round trip must return the same app event type, or feedback would be stored under
      // another event.
      assertEquals(type, DataTypeRegistry.toGallevoEventType(DataTypeRegistry.toDetectedEventType(type)));
    }
  }
}
