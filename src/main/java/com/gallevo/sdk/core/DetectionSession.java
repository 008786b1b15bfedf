package com.gallevo.sdk.core;

public class DetectionSession {
	public TripStats movementCheck;

	public GpsSpeedCheck candidateDetector;

	// Whether the session is started
	public boolean started;

	public boolean tripEndCandidate;

	// Whether the session is active
	public boolean tripEndStateOn = true;

  /**
   * Each start replaces the tracker and window, dropping earlier state, with both timed from
   * timestamp.
   */
  public void start(long timestamp) {
    movementCheck = new TripStats();
    movementCheck.release();
    movementCheck.startTimestamp = timestamp;
    candidateDetector = new GpsSpeedCheck(timestamp);
    // Sets both flags; tripEndCandidate is left unchanged.
    started = tripEndStateOn = true;
  }
}
