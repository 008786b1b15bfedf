package com.gallevo.sdk.core;

/**
 * States of the internal user state machine
 */
public enum UserState {
  /**
   * createState has no case for START, so it is valid only as the event state passed to the first
   * state in start().
   */
  START, // Start
  PARTIAL_TRIP,
  MAYBE_IN_DRIVE, // Maybe in drive.
  HIGH_POWER_READY_FOR_DRIVE,
  IN_DRIVE, // In a drive
  DRIVE_ENDING, // A drive is ending
  DRIVE_ENDING_BY_WALKING, // A drive is ending based on a Walking signal.
  MANUAL_DRIVE, // A user state entered by manual detection.
  END, // A drive has ended
  TEARDOWN; // The user state machine is torn down

  UserState() {
  }
}
