package com.gallevo.sdk.core;

/**
 * Different reasons for event detection algos to send an event saying a trip has
 * ended.
 */
public enum DetectionReason {
  /* The drive has timed out */
  TIMEOUT,
  /* No confidence in the current signal to determine whether it is a drive */
  LOW_CONFIDENCE_POINT,
  /* Location point invalid to  display movement */
  NOT_VALID,
  /* The signals indicates walking */
  WALKING,
  /* Not moved far enough to make it interesting */
  LOW_DISPLACEMENT,
  /* Not reached the min speed threshold in the time duration */
  NO_SPEED_POINT_GR_MIN_SPEED_THRESHOLD,
  /* Auto detection is off */
  AUTO_DETECTION_OFF,
  /* Auto detection has found a drive */
  AUTO_DRIVE_STARTS,
  /* Manual drive was started */
  MANUAL_DRIVE_STARTS,
  /* A tear down has been requested */
  TEARDOWN,
}
