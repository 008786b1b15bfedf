/*
 * Builds a native trip-info record one field at a time, ready to pass to CTripScorer.score. The
 * constructor allocates the native object and takes ownership of it, each setter writes one native
 * field through the handle, and delete or finalize frees it once. Nothing here reads a field back.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripInfo {
  public void setNumTotalLeftTurns(short value){
    cdetectorlibJNI.sdd8bb11_numTotalLeftTurns_set(nativePtr, this, value);
  }

  public void setNumTotalRightTurns(short value){
    cdetectorlibJNI.sdd8bb11_numTotalRightTurns_set(nativePtr, this, value);
  }

  public void setNonIdleTimeMillisecond(long value) {
    cdetectorlibJNI.sdd8bb11_nonIdleTimeMillisecond_set(nativePtr, this, value);
  }

  public void setDistance(double value) {
    cdetectorlibJNI.sdd8bb11_distance_set(nativePtr, this, value);
  }

  public void setCountryCode(String value) {
    cdetectorlibJNI.sdd8bb11_countryCode_set(nativePtr, this, value);
  }

  public transient long nativePtr;

  public transient boolean ownsNative;

  public CTripInfo() {
    long cPtr = cdetectorlibJNI.new_sdd8bb11();
    ownsNative = true;
    nativePtr = cPtr;
  }

  public synchronized void delete() {
    // A zero handle means the object is already freed or was never set, so a second delete, such
    // as the one from finalize, does nothing.
    if(nativePtr != 0) {
      if(ownsNative) {
        ownsNative = false;
        cdetectorlibJNI.delete_sdd8bb11(nativePtr);
      }

      nativePtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }
}
