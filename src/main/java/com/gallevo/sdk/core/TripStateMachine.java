/*
 * Runs trip detection as a state machine that holds one DriveState as the current state. It feeds
 * that state motion, recognized activity, GPS, detection-mode and manual-drive inputs. Each
 * handler returns the next UserState, which switchState turns into a fresh state object, running
 * the old state's exit hook, the new state's entry hook and then broadcasting the change. start
 * must run before any input is processed, and stop or end tears the machine down and unregisters
 * the receiver registered in the constructor.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.RecognizedActivity;

public class TripStateMachine {

  public TripManager eventSink;
  public TaskHandle transitionHandler;
  public GallevoDriveDetectionMode detectionMode;
  public Context context;

  public BroadcastHandler broadcastReceiver;

  public TripProcessor tripProcessor;

  public DriveState currentState;

  /**
   * Gates every input handler; start sets it only after the first state is entered, and stop and
   * end clear it.
   */
  public boolean started = false;

  /**
   * Kept from start so that every new MaybeInDriveState is created with the same drive
   * information.
   */
  public ActivityTransition driveInfo;

  public TripStateMachine(GallevoDriveDetectionMode detectionMode,
                          TripManager sink,
                          Scheduler scheduler,
                          AutoStartMode autoStartMode,
                          TripProcessor tripProcessor,
                          Context context) {
    this.eventSink = sink;
    this.transitionHandler = new TaskHandle(this, scheduler);
    this.detectionMode = detectionMode;
    this.tripProcessor = tripProcessor;
    this.context = context;
    // The receiver listens from construction on; stop or end unregisters it and sets the field to
    // null.
    broadcastReceiver = new EndTripReceiver(this);
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.gallevo.sdk.HIGH_ACCURACY_UNAVAILABLE");
    broadcastReceiver.register(LocalBroadcaster.getInstance(context), filter);
  }

  public synchronized void processMotion(Motion motion) {
    if (!started) {
      SdkLogger.debug("TripStateMachine",
              "processMotion",
              "TripStateMachine not started");
      return;
    }
    // The current state decides the next one; a null result leaves the machine where it is,
    // because switchState ignores null.
    UserState nextState = currentState.onMotion(motion);
    transitionTo(nextState);
  }

  /**
   * Passes no driver id; only startManualDrive supplies one, which MANUAL_DRIVE needs.
   */
  public void transitionTo(UserState nextState) {
    switchState(nextState, null);
  }

  public synchronized void setDetectionMode(GallevoDriveDetectionMode detectionMode) {
    // A repeated mode or a machine that has not been started is ignored, so states see only real
    // mode changes.
    if (detectionMode == this.detectionMode || !started) {
      return;
    }
    this.detectionMode = detectionMode;
    // The current state reacts to the new mode at once.
    UserState nextState = currentState.onDetectionMode(detectionMode);
    transitionTo(nextState);
  }

  public final DriveState createState(UserState state, String driverId) {
    DriveState newState = null;
    // Each call builds a new state object; START has no case here, so asking for it is reported
    // and null is returned.
    switch(state) {
      case DRIVE_ENDING:
        newState = new DriveEndingState(this);
        break;
      case IN_DRIVE:
        newState = new InDriveState(this, transitionHandler);
        break;
      case MANUAL_DRIVE:
        newState = new ManualDriveState(driverId, this, eventSink);
        break;
      case MAYBE_IN_DRIVE:
        newState = new MaybeInDriveState(this, context, driveInfo, eventSink);
        break;
      case END:
        newState = new TripEndState(this);
        break;
      case TEARDOWN:
        newState = new TeardownState(this);
        break;
      case PARTIAL_TRIP:
        newState = new PartialTripDetectionState(this);
        break;
      case HIGH_POWER_READY_FOR_DRIVE:
        newState = new HighPowerReadyForDriveState(this);
        break;
      case DRIVE_ENDING_BY_WALKING:
        newState = new DriveEndingByWalkingState(this);
        break;
      default:
        ExceptionLogger.report(new IllegalStateException("Cannot transition to state: "
                + state.name()));
        break;
    }
    return newState;
  }

  public final void switchState(UserState state, String driverId) {
    if (state == null) {
      return;
    }
    DriveState oldState = currentState;
    // No transition when there is no current state or the target equals it; for example, IN_DRIVE
    // returned while in IN_DRIVE keeps the same object and runs no hooks.
    if (oldState == null || oldState.getState() == null || oldState.getState() == state) {
      return;
    }
    SdkLogger.debug("TripStateMachine",
            "switchUserState",
            "UserState changing from " + oldState.getState().name() + " to " + state.name());
    // The new state is created before the old one exits because onExit receives the new state's
    // info.
    currentState = createState(state, driverId);
    // The old state exits with the new state's info, then the new state is
    // entered with the old state's info.
    oldState.onExit(currentState.info, eventSink);

    currentState.onEvent(oldState.info, eventSink, transitionHandler);

    UserState previousState = oldState.getState();
    // This local shadows the field and holds the new state's UserState for the broadcast.
    UserState currentState = this.currentState.getState();
    StateChange change = new StateChange(previousState, currentState);
    Intent intent = new Intent();
    intent.setAction("trip_state_machine_transition_event");
    intent.putExtra("trip_state_machine_transition_event", change);
    // The broadcast goes out only after both hooks have run, so listeners see the machine already
    // in its new state.
    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
  }

  public synchronized void start(UserState state,
                                 String driverId, ActivityTransition driveInfo) {
    // The first state is entered with a START action whose attributes record the start reason
    // taken from driveInfo's transition type.
    DriveState.DriveAction event = new DriveState.DriveAction();
    event.state = UserState.START;
    AttributeBag bag = event.stateData;
    bag.attributes.put("kTripStartReason",
            driveInfo.transitionType.value);
    SdkLogger.debug("TripStateMachine",
            "start",
            "UserState starting with %s",
            state.name());
    this.driveInfo = driveInfo;
    // Replaces any current state directly, with no exit hook and no transition broadcast.
    currentState = createState(state, driverId);
    currentState.onEvent(event, eventSink, transitionHandler);
    started = true;
  }

  public synchronized void processRecognizedActivity(RecognizedActivity activity) {
    if (!started) {
      SdkLogger.debug("TripStateMachine",
              "processRecognizedActivity",
              "TripStateMachine not started");
      return;
    }

    // Activities generated more than 120000 ms before now are dropped; for example, one 150000 ms
    // old causes no transition.
    long activityAge = Clock.now() - activity.generatedAtTimestamp;
    if (activityAge > 120000L) {
      return;
    }

    UserState nextState = currentState.onRecognizedActivity(activity);
    transitionTo(nextState);
  }

  public synchronized void processGPS(GPS gps) {
    if (!started) {
      SdkLogger.debug("TripStateMachine",
          "processGPS",
          "TripStateMachine not started");
      return;
    }
    UserState state = currentState.onGps(gps);
    transitionTo(state);
  }

  public synchronized void stopManualDrive() {
    if (!started) {
      SdkLogger.debug("TripStateMachine",
          "stopManualDrive",
          "TripStateMachine not started");
      return;
    }
    UserState state = currentState.onStopManualDrive();
    transitionTo(state);
  }

  public synchronized void stop() {
    // Tears the current state down before unregistering; unlike the input handlers, stop does not
    // check started.
    transitionTo(UserState.TEARDOWN);
    broadcastReceiver.unregister(LocalBroadcaster.getInstance(context));
    broadcastReceiver = null;
    started = false;
  }

  public synchronized void startManualDrive(String driverId) {
    if (!started) {
      SdkLogger.debug("TripStateMachine",
          "startManualDrive",
          "TripStateMachine not started");
      return;
    }
    UserState state = currentState.onStartManualDrive(driverId);
    // Calls switchState directly so the driver id reaches a new MANUAL_DRIVE state.
    switchState(state, driverId);
  }

  public synchronized void end() {
    // Same shutdown sequence as stop, except that the machine moves to END instead of TEARDOWN.
    transitionTo(UserState.END);
    broadcastReceiver.unregister(LocalBroadcaster.getInstance(context));
    broadcastReceiver = null;
    started = false;
  }
}
