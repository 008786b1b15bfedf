package com.gallevo.sdk.core;

/**
 * A type code and its associated payload in bytes.
 */
public class TaggedBytes {
  public int kind;
  public byte[] payload;

  public TaggedBytes(int kind, byte[] payload) {
    this.kind = kind;
    this.payload = payload;
  }
}
