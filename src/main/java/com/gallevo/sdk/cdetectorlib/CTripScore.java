/*
 * Read-only view of a native trip score; CTripScorer.score wraps its result here with ownership
 * true. Each of the five categories has a rating, mapped from a raw native value through
 * SignalLevel.fromValue, and a double score, and an overall score is read as well. delete or
 * finalize frees the native object once.
 */
package com.gallevo.sdk.cdetectorlib;

import com.gallevo.sdk.core.SignalLevel;

public class CTripScore {
  public transient long nativePtr;

  public transient boolean ownsNative;

  /**
   * Wraps an existing handle as it is. With cMemoryOwn false, delete only zeroes the handle and
   * leaves the native object to its owner.
   */
  public CTripScore(long cPtr, boolean cMemoryOwn) {
    ownsNative = cMemoryOwn;
    nativePtr = cPtr;
  }

  public CTripScore() {
    this(cdetectorlibJNI.new_s9a4b761(), true);
  }

  public synchronized void delete() {
    if(nativePtr != 0) {
      if(ownsNative) {
        ownsNative = false;
        cdetectorlibJNI.delete_s9a4b761(nativePtr);
      }

      nativePtr = 0;
    }
  }

  public SignalLevel getHardBrakeRating() {
    // The raw native value must be one that SignalLevel.fromValue accepts, and the same holds for
    // every rating getter below.
    return SignalLevel.fromValue(cdetectorlibJNI.s9a4b761_hardBrakeRating_get(nativePtr, this));
  }

  public double getHardBrakeScore() {
    return cdetectorlibJNI.s9a4b761_hardBrakeScore_get(nativePtr, this);
  }

  public SignalLevel getHardTurnRating() {
    return SignalLevel.fromValue(cdetectorlibJNI.s9a4b761_hardTurnRating_get(nativePtr, this));
  }

  public double getHardTurnScore() {
    return cdetectorlibJNI.s9a4b761_hardTurnScore_get(nativePtr, this);
  }

  public SignalLevel getOverspeedingRating() {
    return SignalLevel.fromValue(cdetectorlibJNI.s9a4b761_overspeedingRating_get(nativePtr, this));
  }

  public double getOverspeedingScore() {
    return cdetectorlibJNI.s9a4b761_overspeedingScore_get(nativePtr, this);
  }

  public SignalLevel getPhoneUseRating() {
    return SignalLevel.fromValue(cdetectorlibJNI.s9a4b761_phoneUseRating_get(nativePtr, this));
  }

  public double getPhoneUseScore() {
    return cdetectorlibJNI.s9a4b761_phoneUseScore_get(nativePtr, this);
  }

  public SignalLevel getRapidAccelerationRating() {
    return SignalLevel.fromValue(cdetectorlibJNI.s9a4b761_rapidAccelerationRating_get(nativePtr, this));
  }

  public double getRapidAccelerationScore() {
    return cdetectorlibJNI.s9a4b761_rapidAccelerationScore_get(nativePtr, this);
  }

  /**
   * Reads the native overall score field.
   */
  public double getOverallScore() {
    return cdetectorlibJNI.s9a4b761_overallScore_get(nativePtr, this);
  }

  @Override
  public void finalize() {
    delete();
  }
}
