/*
 * Holds a handle to a native GPS sample with no accessible fields; Java can only create one, pass
 * its handle on, or free it.
 */
package com.gallevo.sdk.cdetectorlib;

public class CGps {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public CGps(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CGps obj) {
    // Null maps to handle 0 for native calls.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  @Override
  public void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_saa0c201(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CGps() {
    this(cdetectorlibJNI.new_saa0c201__SWIG_0(), true);
  }

}
