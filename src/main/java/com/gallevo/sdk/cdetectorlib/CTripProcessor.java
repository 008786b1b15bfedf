/*
 * Wraps a native trip processor and its two nested native structs, Config and MountStats. A Config
 * is filled through its setters and then passed, with a callback object, to the processor
 * constructor. Data goes in through addSample, addMotion, addGps, addGpsFix, processBytes and
 * addDataSource, while start, stop and the detector methods act on the native side.
 * getTripFeatures, getMountStats and the name-list getters return new wrappers built with
 * ownership true. Each of the three classes here holds a raw handle and an ownership flag, and its
 * delete frees the native object at most once.
 */
package com.gallevo.sdk.cdetectorlib;

import com.gallevo.sdk.core.ComponentResult;
import com.gallevo.sdk.core.StatusCode;

public class CTripProcessor {
  public static class MountStats {
    public transient long nativePtr;

    public transient boolean ownsNative;

    /**
     * Wraps a handle that already exists. getMountStats passes true here, so the result frees its
     * native struct, while the no-argument form allocates a new one.
     */
    public MountStats(long cPtr, boolean cMemoryOwn) {
      ownsNative = cMemoryOwn;
      nativePtr = cPtr;
    }

    public MountStats() {
      this(cdetectorlibJNI.new_s9cad45b_s463a0dd(), true);
    }

    public long getNonIdleTimeMilliseconds() {
      return cdetectorlibJNI.s9cad45b_s463a0dd_nonIdleTimeMilliseconds_get(nativePtr, this);
    }

    public double getMountFraction() {
      return cdetectorlibJNI.s9cad45b_s463a0dd_mountFraction_get(nativePtr, this);
    }

    public double getPgrDistanceFraction() {
      return cdetectorlibJNI.s9cad45b_s463a0dd_pgrDistanceFraction_get(nativePtr, this);
    }

    /**
     * The native struct is freed only when this wrapper owns it. ownsNative is cleared before the
     * free and the handle is zeroed afterwards, so repeated calls do nothing. synchronized stops
     * two threads from both passing the checks.
     */
    public synchronized void delete() {
      if(nativePtr != 0) {
        if(ownsNative) {
          ownsNative = false;
          cdetectorlibJNI.delete_s9cad45b_s463a0dd(nativePtr);
        }

        nativePtr = 0;
      }
    }

    @Override
    public void finalize() {
      delete();
    }
  }

  /**
   * Native configuration that is filled through these setters and then handed by handle to the
   * CTripProcessor constructor.
   */
  public static class Config {
    public void setDeviceType(String in) {
      cdetectorlibJNI.s9cad45b_Config_deviceType_set(nativePtr, this, in);
    }

    public void setCountryCode(String in) {
      cdetectorlibJNI.s9cad45b_Config_countryCode_set(nativePtr, this, in);
    }

    public void setLoggerConfig(CLoggerConfig in) {
      // The null check avoids a NullPointerException on in.cPtr and sends a zero handle instead;
      // setSensors below does the same.
      cdetectorlibJNI.s9cad45b_Config_loggerConfig_set(nativePtr, this, in == null ? 0L : in.cPtr, in);
    }

    public void setSensors(CSensors in) {
      cdetectorlibJNI.s9cad45b_Config_sensors_set(nativePtr, this, in == null ? 0L : in.swigCPtr, in);
    }

    public transient long nativePtr;

    public transient boolean ownsNative;

    public Config() {
      long cPtr = cdetectorlibJNI.new_s9cad45b_Config();
      ownsNative = true;
      nativePtr = cPtr;
    }

    public synchronized void delete() {
      if(nativePtr != 0) {
        if(ownsNative) {
          ownsNative = false;
          cdetectorlibJNI.delete_s9cad45b_Config(nativePtr);
        }

        nativePtr = 0;
      }
    }

    @Override
    public void finalize() {
      delete();
    }
  }

  /**
   * Handle to the native processor. It is zero after delete, and every method called after that
   * passes zero to the native side.
   */
  public transient long swigCPtr;

  public transient boolean swigCMemOwn;

  public CTripProcessor(Config config, CTripProcessorCallbackIf callback) {
    // A null config becomes a zero handle, and getCPtr turns a null callback into zero as well.
    // The Java objects are passed beside their handles, so they stay reachable while the native
    // constructor runs.
    long cPtr = cdetectorlibJNI.new_s9cad45b(config == null ? 0L : config.nativePtr, config, CTripProcessorCallbackIf.getCPtr(callback), callback);
    swigCMemOwn = true;
    swigCPtr = cPtr;
  }

  public void start() {
    cdetectorlibJNI.s9cad45b_s092d604(swigCPtr, this);
  }

  public void stop() {
    cdetectorlibJNI.s9cad45b_sbb38267(swigCPtr, this);
  }

  /**
   * The eight status calls and six component-result calls map raw native codes through
   * fromValue and fromCode, so each code must be one those enums accept.
   */
  public StatusCode setPendingTripEnd() {
    return StatusCode.fromValue(cdetectorlibJNI.s9cad45b_sb521f9d(swigCPtr, this));
  }

  public StatusCode clearPendingTripEnd() {
    return StatusCode.fromValue(cdetectorlibJNI.s9cad45b_s0486cb0(swigCPtr, this));
  }

  public StatusCode setPendingTripStart() {
    return StatusCode.fromValue(cdetectorlibJNI.s9cad45b_sce86399(swigCPtr, this));
  }

  public StatusCode clearPendingTripStart() {
    return StatusCode.fromValue(cdetectorlibJNI.s9cad45b_s5ca2cda(swigCPtr, this));
  }

  public StatusCode enableHighFreqGps() {
    return StatusCode.fromValue(cdetectorlibJNI.s9cad45b_sc9a0730(swigCPtr, this));
  }

  public StatusCode flushRating() {
    return StatusCode.fromValue(cdetectorlibJNI.s9cad45b_s5abf553(swigCPtr, this));
  }

  public StatusCode disableEventDetectors() {
    return StatusCode.fromValue(cdetectorlibJNI.s9cad45b_s7ca687e(swigCPtr, this));
  }

  public StatusCode resetGisData() {
    return StatusCode.fromValue(cdetectorlibJNI.s9cad45b_s59c230a(swigCPtr, this));
  }

  public ComponentResult startBicycleDetector() {
    return ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_sb441ca9(swigCPtr, this));
  }

  public ComponentResult stopBicycleDetector() {
    return ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_s4f2aa1a(swigCPtr, this));
  }

  public ComponentResult startDvpDetector() {
    return ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_s8f46379(swigCPtr, this));
  }

  public ComponentResult stopDvpDetector() {
    return ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_s774d518(swigCPtr, this));
  }

  public ComponentResult startTripEndDetection() {
    return ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_s6719a59(swigCPtr, this));
  }

  public ComponentResult stopTripEndDetection() {
    return ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_sb0f8bca(swigCPtr, this));
  }

  public CStringList getEventNames() {
    // The native call returns a new list handle, and the wrapper is built with true as its
    // ownership flag, so the list is freed through that wrapper and not through this processor.
    return new CStringList(cdetectorlibJNI.s9cad45b_s94fdfd0(swigCPtr, this), true);
  }

  public ComponentResult addDataSource(CDataSourceIf dataSource) {
    // The result goes through ComponentResult.fromCode, the same mapping the detector start and
    // stop calls use.
    return ComponentResult.fromCode(cdetectorlibJNI.s9cad45b_sf2f3614(swigCPtr, this, CDataSourceIf.getCPtr(dataSource), dataSource));
  }

  public void addSample(long key, double sample) {
    cdetectorlibJNI.s9cad45b_s89b7118(swigCPtr, this, key, sample);
  }

  public boolean hasEvent(String eventName, long timestamp) {
    return cdetectorlibJNI.s9cad45b_se4eb826(swigCPtr, this, eventName, timestamp);
  }

  public CStringList getTagNames() {
    return new CStringList(cdetectorlibJNI.s9cad45b_sdb6b31d(swigCPtr, this), true);
  }

  public void addMotion(CMotion motion) {
    cdetectorlibJNI.s9cad45b_s5f34d99(swigCPtr, this, motion == null ? 0L : motion.swigCPtr, motion);
  }

  public boolean processBytes(byte[] data) {
    return cdetectorlibJNI.s9cad45b_s49238d5(swigCPtr, this, data);
  }

  public CTripFeatures getTripFeatures() {
    return new CTripFeatures(cdetectorlibJNI.s9cad45b_s6c7db63(swigCPtr, this), true);
  }

  public void addGps(CGps gps) {
    cdetectorlibJNI.s9cad45b_sc6e7a1c(swigCPtr, this, CGps.getCPtr(gps), gps);
  }

  public MountStats getMountStats() {
    // Ownership true means the returned MountStats frees its native struct on its own delete or
    // finalize.
    return new MountStats(cdetectorlibJNI.s9cad45b_scba4555(swigCPtr, this), true);
  }

  public void addGpsFix(CGps gps) {
    cdetectorlibJNI.s9cad45b_sd0127f3(swigCPtr, this, CGps.getCPtr(gps), gps);
  }

  public boolean isWalking() {
    return cdetectorlibJNI.s9cad45b_s6746d52(swigCPtr, this);
  }

  /**
   * The processor names its fields swigCPtr and swigCMemOwn, but it frees the native object only
   * once, in the same way as the nested classes.
   */
  public synchronized void delete() {
    if(swigCPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        cdetectorlibJNI.delete_s9cad45b(swigCPtr);
      }

      swigCPtr = 0;
    }
  }

  /**
   * Same as delete(); the name the callers that drop a processor use.
   */
  public void release() {
    delete();
  }

  public boolean isActive() {
    return cdetectorlibJNI.s9cad45b_sa7afadf(swigCPtr, this);
  }

  @Override
  public void finalize() {
    // An owning processor that was never deleted is still freed when it is collected, though the
    // garbage collector decides when that happens.
    delete();
  }
}
