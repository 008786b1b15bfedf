package com.gallevo.sdk.core;

/**
 * Builder for objects of type {@code T}.
 * @param <T> Class of the object which needs to be built.
 */
public abstract class ObjectBuilder<T extends DataPoint> {
  /**
   * Returns the built instance; each subclass defines what that involves.
   */
  public abstract T build();
}
