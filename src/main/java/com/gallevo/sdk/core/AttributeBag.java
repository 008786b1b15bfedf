/*
 * Holds a mutable, unsynchronized map of named values of any type.
 */
package com.gallevo.sdk.core;

import java.util.HashMap;

public class AttributeBag {
  public HashMap<String, Object> attributes = new HashMap<String, Object>();

  public AttributeBag() {
  }
}
