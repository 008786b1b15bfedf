package com.gallevo.sdk.core;

/**
 * The serializers of upload payloads, one instance per thread.
 */
public final class Serializers {
  /**
   * Each thread gets its own BinarySerializer, created on first get().
   */
  public static final ThreadLocal<BinarySerializer> BINARY = new ThreadLocal<BinarySerializer>() {
    @Override
    protected BinarySerializer initialValue() {
      return new BinarySerializer();
    }
  };

  private Serializers() {
  }
}
