package com.gallevo.sdk.core;

/**
 * The writer of each DataKind; DataKind.getWriter requires one for every kind.
 */
public final class KindWriters {
  /**
   * Memberless instances told apart only by reference identity.
   */
  public static final SdkMarker DOCUMENT = new SdkMarker() {
  };
  public static final SdkMarker FIELD = new SdkMarker() {
  };
  public static final SdkMarker KEY = new SdkMarker() {
  };

  private KindWriters() {
  }
}
