package com.gallevo.sdk.core;

/**
 * An operation was abandoned because its thread was interrupted.
 */
public class OperationInterruptedException extends RuntimeException {
  /**
   * Unchecked, so it passes through callers that declare no exceptions.
   */
  public OperationInterruptedException() {
    super();
  }
}
