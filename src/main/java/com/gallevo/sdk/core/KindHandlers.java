/*
 * Holds three empty KindHandler instances, which differ only by object identity.
 */
package com.gallevo.sdk.core;

/**
 * The handler of each DataKind.
 */
public final class KindHandlers {
  public static final KindHandler DOCUMENT = new KindHandler() {
  };
  public static final KindHandler FIELD = new KindHandler() {
  };
  public static final KindHandler KEY = new KindHandler() {
  };

  private KindHandlers() {
  }
}
