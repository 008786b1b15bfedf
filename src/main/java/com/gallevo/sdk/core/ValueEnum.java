/*
 * Contract for types that expose an integer code through getValue.
 */
package com.gallevo.sdk.core;

public interface ValueEnum {
  int getValue();
}
