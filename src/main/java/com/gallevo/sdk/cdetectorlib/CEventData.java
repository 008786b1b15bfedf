/*
 * Wraps a native record that pairs a detector id with a list of events; the constructor allocates
 * it and marks it owned, so delete or the finalizer frees it.
 */
package com.gallevo.sdk.cdetectorlib;

public class CEventData {
  public transient long cPtr;
  public transient boolean cMemOwn;

  @Override
  public void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        cdetectorlibJNI.delete_sf79cf82(cPtr);
      }
      cPtr = 0;
    }
  }

  public CEventData() {
    long newPtr = cdetectorlibJNI.new_sf79cf82();
    cMemOwn = true;
    cPtr = newPtr;
  }

  public void setEvents(CEventList value) {
    cdetectorlibJNI.sf79cf82_events_set(cPtr, this, value == null ? 0L : value.cPtr, value);
  }

  public CEventList getEvents() {
    long eventsPtr = cdetectorlibJNI.sf79cf82_events_get(cPtr, this);
    // A 0 handle becomes null; otherwise the list is wrapped as not owned, so deleting that
    // wrapper never frees the native list.
    return (eventsPtr == 0) ? null : new CEventList(eventsPtr, false);
  }

  public void setDetectorId(String value) {
    cdetectorlibJNI.sf79cf82_detectorId_set(cPtr, this, value);
  }

  public String getDetectorId() {
    return cdetectorlibJNI.sf79cf82_detectorId_get(cPtr, this);
  }

}
