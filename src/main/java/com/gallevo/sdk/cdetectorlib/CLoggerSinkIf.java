/*
 * Wraps a native logging sink whose four severity methods forward a tag and a message to native
 * code. The no-arg constructor links this Java object to its native counterpart so that a subclass
 * can receive log calls. Ownership can later be handed to native code or taken back, and
 * disconnecting drops ownership before deleting the handle.
 */
package com.gallevo.sdk.cdetectorlib;

public class CLoggerSinkIf {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  public CLoggerSinkIf(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CLoggerSinkIf obj) {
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
        cdetectorlibJNI.delete_CLoggerSinkIf(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CLoggerSinkIf() {
    this(cdetectorlibJNI.new_CLoggerSinkIf(), true);
    cdetectorlibJNI.CLoggerSinkIf_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void logInfo(String tag, String message) {
    cdetectorlibJNI.CLoggerSinkIf_logInfo(swigCPtr, this, tag, message);
  }

  public void logWarn(String tag, String message) {
    cdetectorlibJNI.CLoggerSinkIf_logWarn(swigCPtr, this, tag, message);
  }

  public void logError(String tag, String message) {
    cdetectorlibJNI.CLoggerSinkIf_logError(swigCPtr, this, tag, message);
  }

  public void logDebug(String tag, String message) {
    cdetectorlibJNI.CLoggerSinkIf_logDebug(swigCPtr, this, tag, message);
  }

  public void swigReleaseOwnership() {
    // The flag is cleared before the native call, so a later delete zeroes the handle without
    // freeing memory now held by native code.
    swigCMemOwn = false;
    cdetectorlibJNI.CLoggerSinkIf_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    cdetectorlibJNI.CLoggerSinkIf_change_ownership(this, swigCPtr, true);
  }

  public void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

}
