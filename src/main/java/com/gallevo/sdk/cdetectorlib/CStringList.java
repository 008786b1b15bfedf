/*
 * Wraps a native list of strings that is read by index and size, such as the feature names
 * returned by a trip-features record.
 */
package com.gallevo.sdk.cdetectorlib;

public class CStringList {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public CStringList(long cPtr, boolean cMemoryOwn) {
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
        cdetectorlibJNI.delete_CStringList(cPtr);
      }
      cPtr = 0;
    }
  }

  public CStringList() {
    this(cdetectorlibJNI.new_CStringList__SWIG_0(), true);
  }

  public String get(int index) {
    // This method takes an int index while size() reports a long, so a loop compares an int
    // counter with a long count.
    return cdetectorlibJNI.CStringList_get(cPtr, this, index);
  }

  public long size() {
    return cdetectorlibJNI.CStringList_size(cPtr, this);
  }

}
