/*
 * Wraps a native list of events that is owned when built in Java or borrowed when handed back by
 * another wrapper, and exposes append and size.
 */
package com.gallevo.sdk.cdetectorlib;

public class CEventList {
  public transient boolean cMemOwn;
  public transient long cPtr;

  public CEventList(long cPtr, boolean cMemoryOwn) {
    cMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  @Override
  public void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        cdetectorlibJNI.delete_CEventList(cPtr);
      }
      cPtr = 0;
    }
  }

  public CEventList() {
    this(cdetectorlibJNI.new_CEventList__SWIG_0(), true);
  }

  public void add(CEvent x) {
    // Null is forwarded as handle 0, and the wrapper object is passed alongside its handle.
    cdetectorlibJNI.CEventList_add(cPtr, this, x == null ? 0L : x.swigCPtr,
            x);
  }

  public long size() {
    return cdetectorlibJNI.CEventList_size(cPtr, this);
  }

}
