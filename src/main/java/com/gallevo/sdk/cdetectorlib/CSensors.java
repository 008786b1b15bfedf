/*
 * Describes which device sensors are present, as flags set one by one on a native record that this
 * wrapper allocates and owns. Only setters exist, so the flags cannot be read back from Java.
 */
package com.gallevo.sdk.cdetectorlib;

public class CSensors {
  public transient long swigCPtr;
  public transient boolean swigCMemOwn;

  @Override
  public void finalize() {
    delete();
  }

  /**
   * Every call after the first does nothing because the handle is zeroed, and setters called after
   * delete pass handle 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_s54ab9e5(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CSensors() {
    long newPtr = cdetectorlibJNI.new_s54ab9e5();
    swigCMemOwn = true;
    swigCPtr = newPtr;
  }

  public void setAccelerometerAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_accelerometerAvailable_set(swigCPtr, this, value);
  }

  public void setGyroscopeAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_gyroscopeAvailable_set(swigCPtr, this, value);
  }

  public void setMagnetometerAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_magnetometerAvailable_set(swigCPtr, this, value);
  }

  public void setProximityAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_proximityAvailable_set(swigCPtr, this, value);
  }

  public void setGravityAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_gravityAvailable_set(swigCPtr, this, value);
  }

  public void setGpsAvailable(boolean value) {
    cdetectorlibJNI.s54ab9e5_gpsAvailable_set(swigCPtr, this, value);
  }

}
