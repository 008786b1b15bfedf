/*
 * Gives two endpoint roles fixed integer codes, Client 1 and Server 2, returned by getValue.
 */
package com.gallevo.sdk.core;

/**
* Endpoint roles.
*/
public enum EndpointRole implements ValueEnum {
  Client(1),
  Server(2);

  public final int value;

  private EndpointRole(int value) {
    this.value = value;
  }

  @Override
  public int getValue() {
    return value;
  }
}
