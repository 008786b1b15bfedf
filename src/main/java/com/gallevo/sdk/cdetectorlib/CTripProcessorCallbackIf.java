/*
 * Java side of the trip processor's callback interface. The no-argument constructor allocates a
 * native callback object and connects this Java object to it, so subclasses can override the
 * callback methods. The turn methods pick a native entry by exact class, and each other callback
 * forwards to a single native entry. The ownership methods move the duty of freeing the object
 * between Java and the native side.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripProcessorCallbackIf {
  public transient long swigCPtr;

  public transient boolean swigCMemOwn;

  public CTripProcessorCallbackIf(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  public static long getCPtr(CTripProcessorCallbackIf obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_CTripProcessorCallbackIf(swigCPtr);
      }

      swigCPtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }

  public void leftTurnDetected() {
    // Subclasses call the base implementation explicitly
    if(getClass() == CTripProcessorCallbackIf.class) {
      cdetectorlibJNI.CTripProcessorCallbackIf_leftTurnDetected(swigCPtr, this);
    }
    else {
      // getClass() compares exact classes, so any subclass takes this branch, whether or not it
      // overrides the method.
      cdetectorlibJNI.CTripProcessorCallbackIf_leftTurnDetectedSwigExplicitCTripProcessorCallbackIf(swigCPtr, this);
    }
  }

  public void rightTurnDetected() {
    if(getClass() == CTripProcessorCallbackIf.class) {
      cdetectorlibJNI.CTripProcessorCallbackIf_rightTurnDetected(swigCPtr, this);
    }
    else {
      cdetectorlibJNI.CTripProcessorCallbackIf_rightTurnDetectedSwigExplicitCTripProcessorCallbackIf(swigCPtr, this);
    }
  }

  public void walkingDetected(long timestamp) {
    cdetectorlibJNI.CTripProcessorCallbackIf_walkingDetected(swigCPtr, this, timestamp);
  }

  public void walkingStopped(long timestamp) {
    cdetectorlibJNI.CTripProcessorCallbackIf_walkingStopped(swigCPtr, this, timestamp);
  }

  public void saveEvent(CEvent event) {
    cdetectorlibJNI.CTripProcessorCallbackIf_saveEvent(swigCPtr, this, event == null ? 0L : event.swigCPtr, event);
  }

  public void saveTripTrailPoint(CTripTrailPoint trailPoint) {
    cdetectorlibJNI.CTripProcessorCallbackIf_saveTripTrailPoint(swigCPtr, this, trailPoint == null ? 0L : trailPoint.nativePtr, trailPoint);
  }

  public CTripProcessorCallbackIf() {
    this(cdetectorlibJNI.new_CTripProcessorCallbackIf(), true);
    // The connect call must come after this(...), because it uses the handle and ownership flag
    // that call has just set.
    cdetectorlibJNI.CTripProcessorCallbackIf_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void swigReleaseOwnership() {
    // The Java flag and the native side change together, so delete will no longer free the object.
    swigCMemOwn = false;
    cdetectorlibJNI.CTripProcessorCallbackIf_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    cdetectorlibJNI.CTripProcessorCallbackIf_change_ownership(this, swigCPtr, true);
  }

  public void swigDirectorDisconnect() {
    // Ownership is cleared first, so delete only zeroes the handle and leaves the native object
    // alive.
    swigCMemOwn = false;
    delete();
  }

}
