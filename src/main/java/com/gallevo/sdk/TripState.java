/*
 * Mutable trip record; new instances hold null settings and are disabled and not started.
 */
package com.gallevo.sdk;

public class TripState {
  public GallevoConfiguration settings = null;
  public boolean enabled = false;
  public boolean started = false;
}
