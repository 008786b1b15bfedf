package com.gallevo.sdk.core;

import java.nio.ByteBuffer;

/**
 * Provides access to a {@link ByteBuffer}.
 */
public interface ByteBufferSource2 {
  /** Returns the buffer. */
  public ByteBuffer getBuffer();
}
