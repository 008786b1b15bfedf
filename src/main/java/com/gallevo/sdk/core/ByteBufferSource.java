package com.gallevo.sdk.core;

import java.nio.ByteBuffer;

/**
 * Interface for classes that can return a ByteBuffer.
 */
public interface ByteBufferSource {
  ByteBuffer getBuffer();
}
