/*
 * Wraps a native trip trail point, the kind that CTripProcessorCallbackIf.saveTripTrailPoint
 * passes by handle. Its getters read latitude, longitude, timestamp, course and a speed-limit flag
 * directly from native fields.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripTrailPoint {
  public transient long nativePtr;

  public transient boolean ownsNative;

  /**
   * Wraps an existing handle, and cMemoryOwn decides whether delete frees it.
   */
  public CTripTrailPoint(long cPtr, boolean cMemoryOwn) {
    ownsNative = cMemoryOwn;
    nativePtr = cPtr;
  }

  public CTripTrailPoint() {
    this(cdetectorlibJNI.new_sbed6706(), true);
  }

  public synchronized void delete() {
    if(nativePtr != 0) {
      if(ownsNative) {
        ownsNative = false;
        cdetectorlibJNI.delete_sbed6706(nativePtr);
      }

      nativePtr = 0;
    }
  }

  public double getLatitude() {
    return cdetectorlibJNI.sbed6706_latitude_get(nativePtr, this);
  }

  public double getLongitude() {
    return cdetectorlibJNI.sbed6706_longitude_get(nativePtr, this);
  }

  public long getTimestamp() {
    return cdetectorlibJNI.sbed6706_timestamp_get(nativePtr, this);
  }

  public short getCourse() {
    return cdetectorlibJNI.sbed6706_course_get(nativePtr, this);
  }

  public boolean getSpeedLimitMark() {
    return cdetectorlibJNI.sbed6706_speedLimitMark_get(nativePtr, this);
  }

  @Override
  public void finalize() {
    delete();
  }
}
