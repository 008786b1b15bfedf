/*
 * Builds a native logging configuration, either default or from a log level and a sink; both
 * constructors allocate native memory that this wrapper owns and frees in delete.
 */
package com.gallevo.sdk.cdetectorlib;

import com.gallevo.sdk.core.NativeLogLevel;

public class CLoggerConfig {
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
        cdetectorlibJNI.delete_sa592488(cPtr);
      }
      cPtr = 0;
    }
  }

  public CLoggerConfig() {
    long newPtr = cdetectorlibJNI.new_sa592488__SWIG_0();
    cMemOwn = true;
    cPtr = newPtr;
  }

  public CLoggerConfig(NativeLogLevel logLevel, CLoggerSinkIf loggerSink) {
    // logLevel is read through its sequence field, so it must not be null, while a null sink is
    // sent as handle 0.
    long newPtr = cdetectorlibJNI.new_sa592488__SWIG_1(logLevel.sequence, CLoggerSinkIf.getCPtr(loggerSink), loggerSink);
    cMemOwn = true;
    cPtr = newPtr;
  }

}
