/*
 * Base receiver that an app subclasses to get drive, accident and settings events from the SDK.
 * onReceive hands each Intent to dispatchIntent, which matches the action string and builds an
 * info object before calling the matching abstract callback. The info comes from Parcelable
 * extras, from GallevoUtil helpers, or from DriveInfoCallbacks.DriveInfoMap, keyed by a long id
 * and a driver id. Mock actions feed the same callbacks with test data. After dispatch, each
 * Intent is also passed to the SDK's callback manager on a handler, and actions that match no
 * branch reach no callback.
 */
package com.gallevo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallevo.sdk.core.DriveInfoCallbacks;
import com.gallevo.sdk.core.SdkCallbackManager;
import com.gallevo.sdk.core.SdkLogger;
import com.gallevo.sdk.core.TestingGallevoSdk;
import com.gallevo.sdk.core.TripEventType;
import com.gallevo.sdk.core.ZdHandlers;
import com.gallevo.sdk.core.GallevoImpl;
import com.gallevo.sdk.core.GallevoUtil;

public abstract class GallevoBroadcastReceiver extends BroadcastReceiver {

  /** Invoked when a drive is detected. */
  public abstract void onDriveStart(
      Context context,
      DriveStartInfo driveStartInfo);

  /** Invoked when a drive is ended. */
  public abstract void onDriveEnd(
      Context context,
      EstimatedDriveInfo estimatedDriveInfo);

  /** Invoked when a drive is analyzed. */
  public abstract void onDriveAnalyzed(
      Context context,
      AnalyzedDriveInfo analyzedDriveInfo);

  /**
   * Invoked when a drive is resumed.
   */
  public abstract void onDriveResume(
      Context context,
      DriveResumeInfo resumeInfo);


  /** Invoked when a possible accident is reported. */
  public abstract void onAccident(
      Context context,
      DriveWarning accidentReport);

  /**
   *  Invoked when the drive manager or accident detection settings change.
   *
   *  @param driveManagerState Boolean value indicates if the drive manager is turned on or off.
   *  @param accidentDetectionState Boolean value indicates if accident detection is turned on or
   *                                off to report accidents.
   */
  public abstract void onGallevoSettingsConfigChanged(
      Context context,
      boolean driveManagerState,
      boolean accidentDetectionState);

  @Override
  public final void onReceive(final Context context, final Intent intent) {
    // A null Intent returns before the try block, so the callback manager never receives it
    // either.
    if (intent == null) {
      return;
    }
    try {
      dispatchIntent(context, intent);
    } finally {
      // Runs in finally, so the callback manager still receives the Intent when dispatchIntent or
      // a subclass callback throws; that exception still propagates from onReceive.
      ZdHandlers.post(context, new Runnable() {
        @Override public void run() {
          SdkCallbackManager callbackManager = (SdkCallbackManager) GallevoUtil.getCallbackManager();
          callbackManager.dispatchIntent(intent);
        }
      });
    }
  }

  public final void dispatchIntent(Context context, Intent intent) {
    if ("com.gallevo.sdk.drive_start".equals(intent.getAction())) {
      // A null result from getDriveStartData skips the callback without logging.
      DriveStartInfo info = GallevoUtil.getDriveStartData(intent);
      if (info != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "Invoking onDriveStart");
        onDriveStart(context, info);
      }
      return;
    }

    if ("com.gallevo.sdk.drive_end".equals(intent.getAction())) {
      // The long "data" extra defaults to -1 when absent; the lookup result is cast to
      // EstimatedDriveInfo, and a null result skips the callback.
      EstimatedDriveInfo info = (EstimatedDriveInfo) DriveInfoCallbacks.DriveInfoMap.getCallback(
          intent.getLongExtra("data", -1L), intent.getStringExtra("driver_id"),
          TripEventType.TRIP_END);
      if (info != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent",
            "Invoking onDriveEnd for driveId: " + info.driveId);
        // Before the subclass sees a drive end, the score is set to -1, the value DriveScore
        // documents as not computed, and the ratings are replaced by an empty DriveRatings.
        info.score.value = -1;
        info.eventRatings = new DriveRatings();
        onDriveEnd(context, info);
      }
      return;
    }

    if ("com.gallevo.sdk.drive_analyzed".equals(intent.getAction())) {
      AnalyzedDriveInfo info = (AnalyzedDriveInfo) DriveInfoCallbacks.DriveInfoMap.getCallback(
          intent.getLongExtra("data", -1L), intent.getStringExtra("driver_id"),
          TripEventType.TRIP_ANALYZED);
      if (info != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent",
            "Invoking onDriveAnalyzed for driveId: " + info.driveId);
        onDriveAnalyzed(context, info);
      }
      return;
    }

    if ("com.gallevo.sdk.drive_resume".equals(intent.getAction())) {
      // The resume info arrives as a Parcelable and is rebuilt through DriveResumeInfo.CREATOR.
      DriveResumeInfo info = intent.getParcelableExtra("data");
      if (info != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "Invoking onDriveResume");
        onDriveResume(context, info);
      }
      return;
    }

    if ("com.gallevo.sdk.accident".equals(intent.getAction())) {
      DriveWarning accidentReport = GallevoUtil.getAccidentFromIntent(intent);
      if (accidentReport != null) {
        SdkLogger.debug("GallevoBroadcastReceiver", "onHandleIntent", "Invoking onAccident");
        onAccident(context, accidentReport);
      }
      return;
    }

    if ("com.gallevo.sdk.settings".equals(intent.getAction())) {
      // The Boolean wrappers record whether each extra was present, since getBooleanExtra alone
      // cannot tell a missing extra from false.
      Boolean driveManagerState = null;
      if (intent.hasExtra("data")) {
        driveManagerState = intent.getBooleanExtra("data", false);
      }
      Boolean accidentDetectionState = null;
      if (intent.hasExtra("warning")) {
        accidentDetectionState = intent.getBooleanExtra("warning", false);
      }
      // The callback fires only when both extras are present; with either one missing, the Intent
      // is dropped here.
      if (driveManagerState != null && accidentDetectionState != null) {
        SdkLogger.debug(
            "GallevoBroadcastReceiver", "onHandleIntent", "Invoking onGallevoSettingsConfigChanged");
        onGallevoSettingsConfigChanged(context, driveManagerState, accidentDetectionState);
      }
      return;
    }

    if ("com.gallevo.sdk.mock_drive_start".equals(intent.getAction())) {
      // Mock actions read the info object straight from the "mock_data" extra and skip the debug
      // logging done for real events.
      DriveStartInfo info = intent.getParcelableExtra("mock_data");
      if (info != null) {
        onDriveStart(context, info);
      }
      return;
    }

    if ("com.gallevo.sdk.mock_accident".equals(intent.getAction())) {
      DriveWarning accidentReport =
          intent.getParcelableExtra("mock_data");
      if (accidentReport != null) {
        onAccident(context, accidentReport);
      }
      return;
    }

    if ("com.gallevo.sdk.mock_drive_end".equals(intent.getAction())) {
      // Mock end and analyzed events act only when the running instance is a TestingGallevoSdk;
      // otherwise they are ignored.
      GallevoImpl gallevoImpl = GallevoImpl.sInstance;
      if (gallevoImpl instanceof TestingGallevoSdk) {
        TestingGallevoSdk gallevoEngine =
            (TestingGallevoSdk) gallevoImpl;
        EstimatedDriveInfo info = new EstimatedDriveInfo();
        gallevoEngine.fillDriveRecord(info);
        // The engine state is reset here only for an INVALID drive; otherwise it is left for
        // mock_drive_analyzed, which fills its record from the same engine and then always resets.
        if (info.driveType == GallevoDriveType.INVALID) {
          gallevoEngine.resetState();
        }
        info.score.value = -1;
        info.eventRatings = new DriveRatings();
        onDriveEnd(context, info);
      }
      return;
    }

    if ("com.gallevo.sdk.mock_drive_analyzed".equals(intent.getAction())) {
      GallevoImpl gallevoImpl = GallevoImpl.sInstance;
      if (gallevoImpl instanceof TestingGallevoSdk) {
        TestingGallevoSdk gallevoEngine =
            (TestingGallevoSdk) gallevoImpl;
        AnalyzedDriveInfo info = new AnalyzedDriveInfo();
        gallevoEngine.fillDriveRecord(info);
        gallevoEngine.resetState();
        onDriveAnalyzed(context, info);
      }
    }
  }
}
