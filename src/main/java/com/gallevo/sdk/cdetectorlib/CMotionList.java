/*
 * Wraps a native list of motion samples, returned by data-source motion queries or filled in Java
 * through add.
 */
package com.gallevo.sdk.cdetectorlib;

public class CMotionList {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public CMotionList(long cPtr, boolean cMemoryOwn) {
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
        cdetectorlibJNI.delete_CMotionList(cPtr);
      }
      cPtr = 0;
    }
  }

  public CMotionList() {
    this(cdetectorlibJNI.new_CMotionList__SWIG_0(), true);
  }

  public void add(CMotion x) {
    // A null sample is forwarded as handle 0 together with the wrapper itself.
    cdetectorlibJNI.CMotionList_add(cPtr, this, x == null ? 0L : x.swigCPtr, x);
  }

}
