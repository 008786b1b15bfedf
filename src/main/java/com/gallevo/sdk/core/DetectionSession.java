package com.gallevo.sdk.core;

public class DetectionSession {
	public SensorTracker sensorTracker;

	public TimeWindow timeWindow;

	// Whether the session is started
	public boolean started;

	public boolean ready;

	// Whether the session is active
	public boolean active = true;

  /**
   * Each start replaces the tracker and window, dropping earlier state, with both timed from
   * timestamp.
   */
  public void start(long timestamp) {
    sensorTracker = new SensorTracker();
    sensorTracker.reset();
    sensorTracker.startTime = timestamp;
    timeWindow = new TimeWindow(timestamp);
    // Sets both flags; ready is left unchanged.
    started = active = true;
  }
}
