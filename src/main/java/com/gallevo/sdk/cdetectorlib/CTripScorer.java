/*
 * Scores one trip. A Config is filled and passed to the constructor, and then score takes a
 * trip-info record and an event list and returns a new CTripScore that owns the native result. The
 * scorer and its Config each own their native objects and free them once on delete or finalize.
 */
package com.gallevo.sdk.cdetectorlib;

public class CTripScorer {
  public static class Config {

    public void setLoggerConfig(CLoggerConfig in) {
      cdetectorlibJNI.s300530c_Config_loggerConfig_set(nativePtr, this, in == null ? 0L : in.cPtr, in);
    }

    public transient long nativePtr;

    public transient boolean ownsNative;

    public Config() {
      long cPtr = cdetectorlibJNI.new_s300530c_Config();
      ownsNative = true;
      nativePtr = cPtr;
    }

    public synchronized void delete() {
      if(nativePtr != 0) {
        if(ownsNative) {
          ownsNative = false;
          cdetectorlibJNI.delete_s300530c_Config(nativePtr);
        }

        nativePtr = 0;
      }
    }

    @Override
    public void finalize() {
      delete();
    }
  }

  public transient long nativePtr;

  public transient boolean ownsNative;

  public CTripScorer(Config config) {
    long cPtr = cdetectorlibJNI.new_s300530c(config == null ? 0L : config.nativePtr, config);
    ownsNative = true;
    nativePtr = cPtr;
  }

  public CTripScore score(CTripInfo tripInfo, CEventDataList eventDataList) {
    // Null arguments become zero handles. The returned score owns its native object, so the caller
    // either deletes it or leaves it to finalize.
    return new CTripScore(cdetectorlibJNI.s300530c_sff96d81(nativePtr, this, tripInfo == null ? 0L : tripInfo.nativePtr, tripInfo, eventDataList != null ? eventDataList.cPtr : 0L, eventDataList), true);
  }

  public synchronized void delete() {
    if(nativePtr != 0) {
      if(ownsNative) {
        ownsNative = false;
        cdetectorlibJNI.delete_s300530c(nativePtr);
      }

      nativePtr = 0;
    }
  }

  @Override
  public void finalize() {
    delete();
  }
}
