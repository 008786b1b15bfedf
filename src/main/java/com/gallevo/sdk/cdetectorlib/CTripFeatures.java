/*
 * Exposes a native set of named trip features, where a name can be checked, its value read as a
 * string, or all names listed.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripFeatures {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public CTripFeatures(long cPtr, boolean cMemoryOwn) {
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
        cdetectorlibJNI.delete_s25154b9(cPtr);
      }
      cPtr = 0;
    }
  }

  public CTripFeatures() {
    this(cdetectorlibJNI.new_s25154b9(), true);
  }

  public boolean hasFeature(String featureName) {
    return cdetectorlibJNI.s25154b9_s070c826(cPtr, this, featureName);
  }

  public String getFeatureValue(String featureName) {
    return cdetectorlibJNI.s25154b9_s9905a4d(cPtr, this, featureName);
  }

  public CStringList getFeatureNames() {
    // The name list is wrapped as owned, so each caller's wrapper frees its native list on delete
    // or finalization.
    return new CStringList(cdetectorlibJNI.s25154b9_s0d8b52c(cPtr, this), true);
  }

}
