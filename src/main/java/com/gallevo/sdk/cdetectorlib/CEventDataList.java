/*
 * Wraps a native list of event-data records that Java can only create and append to; it owns its
 * native memory from construction.
 */
package com.gallevo.sdk.cdetectorlib;

public class CEventDataList {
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
        cdetectorlibJNI.delete_CEventDataList(cPtr);
      }
      cPtr = 0;
    }
  }

  public CEventDataList() {
    long newPtr = cdetectorlibJNI.new_CEventDataList__SWIG_0();
    cMemOwn = true;
    cPtr = newPtr;
  }

  public void add(CEventData x) {
    // A null element is sent as handle 0.
    cdetectorlibJNI.CEventDataList_add(cPtr, this, x == null ? 0L : x.cPtr, x);
  }

}
