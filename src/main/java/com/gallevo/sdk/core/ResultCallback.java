/*
 * Single-method callback through which a value of type T is delivered.
 */
package com.gallevo.sdk.core;

public interface ResultCallback<T> {
  void onResult(T result);
}
