package com.gallevo.sdk.core;

import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

/**
 * Set of callbacks for receivers of SDK events.
 */
public abstract class ServiceCallbacks {

  /**
   * Handles a received intent.
   */
  public abstract void handleIntent(Intent data);

  /**
   * Specifies events to intercept in this receiver.
   */
  public abstract List<String> getEventNames();

  /**
   * Returns a JSON representation of the current state of this receiver.
   */
  public abstract JSONObject toJson();

  /**
   * Defines the action to be taken on a reset of the receiver.
   */
  public abstract void reset();

  /**
   * Returns a snapshot of the current data.
   */
  public abstract MetricType getMetricType();
}
