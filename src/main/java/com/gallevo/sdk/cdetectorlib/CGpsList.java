/*
 * Wraps a native list of GPS samples, the type that data-source GPS queries return and that Java
 * can fill with add.
 */
package com.gallevo.sdk.cdetectorlib;

public class CGpsList {
  public transient long cPtr;
  public transient boolean cMemOwn;

  public CGpsList(long cPtr, boolean cMemoryOwn) {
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
        cdetectorlibJNI.delete_CGpsList(cPtr);
      }
      cPtr = 0;
    }
  }

  public CGpsList() {
    this(cdetectorlibJNI.new_CGpsList__SWIG_0(), true);
  }

  public void add(CGps x) {
    // getCPtr turns a null sample into handle 0.
    cdetectorlibJNI.CGpsList_add(cPtr, this, CGps.getCPtr(x), x);
  }

}
