/*
 * Holds a handle to a native motion sample with no accessible fields; it can be created, passed to
 * a motion list, and freed.
 */
package com.gallevo.sdk.cdetectorlib;

public class CMotion {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public CMotion(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  @Override
  public void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_s8d9621f(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CMotion() {
    this(cdetectorlibJNI.new_s8d9621f__SWIG_0(), true);
  }

}
