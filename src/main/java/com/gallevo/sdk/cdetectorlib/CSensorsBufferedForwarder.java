/*
 * Feeds accelerometer readings into a trip processor through a native forwarder built around it.
 * Readings arrive in fixed batches of three, six or ten samples, each made of an availability
 * flag, a millisecond timestamp and x, y and z values. The argument count selects the overload,
 * which calls the matching native entry point. The forwarder owns its native memory and frees it
 * once in delete.
 */
package com.gallevo.sdk.cdetectorlib;

public class CSensorsBufferedForwarder {
  public transient long cPtr;
  public transient boolean cMemOwn;

  @Override
  public void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        cdetectorlibJNI.delete_CSensorsBufferedForwarder(cPtr);
      }
      cPtr = 0;
    }
  }

  public CSensorsBufferedForwarder(CTripProcessor tripProcessor) {
    // The processor's handle is read directly, so a null processor gives handle 0; the processor
    // wrapper is passed as well.
    long newPtr = cdetectorlibJNI.new_CSensorsBufferedForwarder(tripProcessor == null ? 0L : tripProcessor.swigCPtr, tripProcessor);
    cMemOwn = true;
    cPtr = newPtr;
  }

  /**
   * Ten-sample batch: a flag, a timestamp and three axes for each of samples 0 through 9 make
   * fifty arguments, forwarded in the same order to the native entry numbered 2.
   */
  public void process100HzData(boolean accelerometerDataAvailable0, long timestampMs0, double x0, double y0, double z0, boolean accelerometerDataAvailable1, long timestampMs1, double x1, double y1, double z1, boolean accelerometerDataAvailable2, long timestampMs2, double x2, double y2, double z2, boolean accelerometerDataAvailable3, long timestampMs3, double x3, double y3, double z3, boolean accelerometerDataAvailable4, long timestampMs4, double x4, double y4, double z4, boolean accelerometerDataAvailable5, long timestampMs5, double x5, double y5, double z5, boolean accelerometerDataAvailable6, long timestampMs6, double x6, double y6, double z6, boolean accelerometerDataAvailable7, long timestampMs7, double x7, double y7, double z7, boolean accelerometerDataAvailable8, long timestampMs8, double x8, double y8, double z8, boolean accelerometerDataAvailable9, long timestampMs9, double x9, double y9, double z9) {
    cdetectorlibJNI.CSensorsBufferedForwarder_process100HzData__SWIG_2(cPtr, this, accelerometerDataAvailable0, timestampMs0, x0, y0, z0, accelerometerDataAvailable1, timestampMs1, x1, y1, z1, accelerometerDataAvailable2, timestampMs2, x2, y2, z2, accelerometerDataAvailable3, timestampMs3, x3, y3, z3, accelerometerDataAvailable4, timestampMs4, x4, y4, z4, accelerometerDataAvailable5, timestampMs5, x5, y5, z5, accelerometerDataAvailable6, timestampMs6, x6, y6, z6, accelerometerDataAvailable7, timestampMs7, x7, y7, z7, accelerometerDataAvailable8, timestampMs8, x8, y8, z8, accelerometerDataAvailable9, timestampMs9, x9, y9, z9);
  }

  /**
   * Six-sample batch of thirty arguments, forwarded in order to the native entry numbered 1.
   */
  public void process100HzData(boolean accelerometerDataAvailable0, long timestampMs0, double x0, double y0, double z0, boolean accelerometerDataAvailable1, long timestampMs1, double x1, double y1, double z1, boolean accelerometerDataAvailable2, long timestampMs2, double x2, double y2, double z2, boolean accelerometerDataAvailable3, long timestampMs3, double x3, double y3, double z3, boolean accelerometerDataAvailable4, long timestampMs4, double x4, double y4, double z4, boolean accelerometerDataAvailable5, long timestampMs5, double x5, double y5, double z5) {
    cdetectorlibJNI.CSensorsBufferedForwarder_process100HzData__SWIG_1(cPtr, this, accelerometerDataAvailable0, timestampMs0, x0, y0, z0, accelerometerDataAvailable1, timestampMs1, x1, y1, z1, accelerometerDataAvailable2, timestampMs2, x2, y2, z2, accelerometerDataAvailable3, timestampMs3, x3, y3, z3, accelerometerDataAvailable4, timestampMs4, x4, y4, z4, accelerometerDataAvailable5, timestampMs5, x5, y5, z5);
  }

  /**
   * Three-sample batch of fifteen arguments sent to the native entry numbered 0; a sample whose
   * flag is false still needs a timestamp and axis values in its slots.
   */
  public void process100HzData(boolean accelerometerDataAvailable0, long timestampMs0, double x0, double y0, double z0, boolean accelerometerDataAvailable1, long timestampMs1, double x1, double y1, double z1, boolean accelerometerDataAvailable2, long timestampMs2, double x2, double y2, double z2) {
    cdetectorlibJNI.CSensorsBufferedForwarder_process100HzData__SWIG_0(cPtr, this, accelerometerDataAvailable0, timestampMs0, x0, y0, z0, accelerometerDataAvailable1, timestampMs1, x1, y1, z1, accelerometerDataAvailable2, timestampMs2, x2, y2, z2);
  }

}
