/*
 * Wraps a native data source behind a Java handle so that GPS and motion samples can be requested
 * by time range, direction and limit. Every method shares the handle and ownership flag. delete
 * frees native memory at most once and zeroes the handle, so later calls pass 0. The no-arg
 * constructor also registers this Java object with its native counterpart through
 * director_connect.
 */
package com.gallevo.sdk.cdetectorlib;

public class CDataSourceIf {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public CDataSourceIf(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CDataSourceIf obj) {
    // A null wrapper maps to handle 0, so null reaches native code as a null pointer.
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
        cdetectorlibJNI.delete_CDataSourceIf(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CDataSourceIf() {
    this(cdetectorlibJNI.new_CDataSourceIf(), true);
    cdetectorlibJNI.CDataSourceIf_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public CGpsList getGps(long startTimestamp, long endTimestamp, boolean ascending, int limit) {
    // The returned list is wrapped as owned, so its wrapper frees the native list on delete or
    // finalization.
    return new CGpsList(cdetectorlibJNI.CDataSourceIf_getGps(swigCPtr, this, startTimestamp, endTimestamp, ascending, limit), true);
  }

  public CMotionList getMotion(long startTimestamp, long endTimestamp, boolean ascending, int limit) {
    return new CMotionList(cdetectorlibJNI.CDataSourceIf_getMotion(swigCPtr, this, startTimestamp, endTimestamp, ascending, limit), true);
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    cdetectorlibJNI.CDataSourceIf_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    cdetectorlibJNI.CDataSourceIf_change_ownership(this, swigCPtr, true);
  }

  public void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

}
