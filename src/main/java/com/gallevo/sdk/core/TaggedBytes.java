package com.gallevo.sdk.core;

/**
 * An HTTP status code and the response body in bytes.
 */
public class TaggedBytes {
  public int statusCode;
  public byte[] payload;

  public TaggedBytes(int statusCode, byte[] payload) {
    this.statusCode = statusCode;
    this.payload = payload;
  }
}
