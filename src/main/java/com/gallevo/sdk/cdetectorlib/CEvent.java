/*
 * Exposes one event stored in native memory, and every getter and setter forwards the handle and
 * this wrapper to a JNI accessor, so no field values live on the Java side. Enum fields cross the
 * boundary as their numeric value and come back through fromValue. An event carries a type, a
 * severity, a detector id, a free-form data string, and a start and an end, each with a timestamp
 * and coordinates.
 */
package com.gallevo.sdk.cdetectorlib;

import com.gallevo.sdk.core.EventType;
import com.gallevo.sdk.core.SignalQuality;

public class CEvent {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public CEvent(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  @Override
  public void finalize() {
    delete();
  }

  /**
   * Calling this more than once does nothing further, because the handle is zeroed after the first
   * call, so an explicit call followed by the finalizer is harmless; native memory is freed only
   * when this wrapper owns it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_s92b243f(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CEvent() {
    // Creates a fresh native event that this wrapper owns and frees in delete.
    this(cdetectorlibJNI.new_s92b243f__SWIG_0(), true);
  }

  public void setEventType(EventType value) {
    // value must not be null; only its numeric value field is stored.
    cdetectorlibJNI.s92b243f_eventType_set(swigCPtr, this, value.value);
  }

  public EventType getEventType() {
    return EventType.fromValue(cdetectorlibJNI.s92b243f_eventType_get(swigCPtr, this));
  }

  public void setTimestamp(long value) {
    cdetectorlibJNI.s92b243f_timestamp_set(swigCPtr, this, value);
  }

  public long getTimestamp() {
    return cdetectorlibJNI.s92b243f_timestamp_get(swigCPtr, this);
  }

  public void setEventDetectorId(String value) {
    cdetectorlibJNI.s92b243f_eventDetectorId_set(swigCPtr, this, value);
  }

  public String getEventDetectorId() {
    return cdetectorlibJNI.s92b243f_eventDetectorId_get(swigCPtr, this);
  }

  public void setSeverity(SignalQuality value) {
    cdetectorlibJNI.s92b243f_severity_set(swigCPtr, this, value.value);
  }

  /**
   * The stored number is mapped back through SignalQuality.fromValue, mirroring setSeverity.
   */
  public SignalQuality getSeverity() {
    return SignalQuality.fromValue(cdetectorlibJNI.s92b243f_severity_get(swigCPtr, this));
  }

  public void setLatitudeStart(double value) {
    cdetectorlibJNI.s92b243f_latitudeStart_set(swigCPtr, this, value);
  }

  public double getLatitudeStart() {
    return cdetectorlibJNI.s92b243f_latitudeStart_get(swigCPtr, this);
  }

  public void setLongitudeStart(double value) {
    cdetectorlibJNI.s92b243f_longitudeStart_set(swigCPtr, this, value);
  }

  public double getLongitudeStart() {
    return cdetectorlibJNI.s92b243f_longitudeStart_get(swigCPtr, this);
  }

  public void setTimestampEnd(long value) {
    cdetectorlibJNI.s92b243f_timestampEnd_set(swigCPtr, this, value);
  }

  public long getTimestampEnd() {
    return cdetectorlibJNI.s92b243f_timestampEnd_get(swigCPtr, this);
  }

  public void setLatitudeEnd(double value) {
    cdetectorlibJNI.s92b243f_latitudeEnd_set(swigCPtr, this, value);
  }

  public double getLatitudeEnd() {
    return cdetectorlibJNI.s92b243f_latitudeEnd_get(swigCPtr, this);
  }

  public void setLongitudeEnd(double value) {
    cdetectorlibJNI.s92b243f_longitudeEnd_set(swigCPtr, this, value);
  }

  public double getLongitudeEnd() {
    return cdetectorlibJNI.s92b243f_longitudeEnd_get(swigCPtr, this);
  }

  public void setData(String value) {
    cdetectorlibJNI.s92b243f_data_set(swigCPtr, this, value);
  }

  public String getData() {
    return cdetectorlibJNI.s92b243f_data_get(swigCPtr, this);
  }

}
