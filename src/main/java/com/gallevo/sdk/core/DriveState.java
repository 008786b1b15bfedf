/*
 * Abstract base for the states of a trip state machine: each subclass maps detection-mode, GPS,
 * manual-start, motion and recognized-activity inputs to a UserState, and handles events and exit
 * through a TripManager. The current UserState and its AttributeBag live together in info, and
 * sink keeps the TripStateMachine passed to the constructor.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public abstract class DriveState {
    /**
     * Replaceable holder pairing the current state with its attribute data; getState and both
     * report methods read the state from here.
     */
    public DriveAction info = new DriveAction();
    public final TripStateMachine sink;

    public static class DriveAction {
        public UserState state;
        public AttributeBag stateData = new AttributeBag();
    }

    public abstract UserState getInitialState();

    public abstract UserState onDetectionMode(GallevoDriveDetectionMode gallevoDriveDetectionMode);

    public abstract UserState onGps(GPS gps);

    public abstract UserState onStartManualDrive(String str);

    public abstract UserState onMotion(Motion motion);

    public abstract UserState onRecognizedActivity(RecognizedActivity recognizedActivity);

    public DriveState(UserState userState, TripStateMachine tripStateMachine, int i) {
        this.info.state = userState;
        this.sink = tripStateMachine;
    }

    public UserState getState() {
        return this.info.state;
    }

    /**
     * Does nothing by default; states override it to act on exit.
     */
    public void onExit(DriveAction driveAction, TripManager tripManager) {
    }

    /**
     * A manual drive can be stopped only in the manual drive state.
     */
    public UserState onStopManualDrive() {
        // Logs the misuse and returns the current state unchanged.
        reportIllegalState("Manual Drive end cannot be called in state");
        return info.state;
    }

    public abstract void onEvent(DriveAction driveAction, TripManager tripManager, TaskHandle taskHandle);

    public void reportIllegalTransition(UserState userState) {
        // For example, current state A reached from B logs "Illegal TSM state A from B".
        ExceptionLogger.report(new IllegalStateException("Illegal TSM state " + this.info.state.name() + " from " + userState.name()));
    }

    public void reportIllegalState(String str) {
        ExceptionLogger.report(new IllegalStateException("Illegal state " + this.info.state.name() + " msg: " + str));
    }
}
