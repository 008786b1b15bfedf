package com.galrizo.boomrangdriver;

import android.content.Context;

import com.gallevo.sdk.AnalyzedDriveInfo;
import com.gallevo.sdk.DriveResumeInfo;
import com.gallevo.sdk.DriveStartInfo;
import com.gallevo.sdk.DriveWarning;
import com.gallevo.sdk.EstimatedDriveInfo;
import com.gallevo.sdk.GallevoBroadcastReceiver;

/**
 * Registered with Gallevo.setup as the receiver for SDK drive and accident events; every handler
 * is empty, so those events are received and ignored.
 */
public final class MyGallevoBroadcastReceiver extends GallevoBroadcastReceiver {
  @Override
  public void onAccident(Context context, DriveWarning accidentInfo) {}

  @Override
  public void onDriveAnalyzed(Context context, AnalyzedDriveInfo info) {}

  @Override
  public void onDriveEnd(Context context, EstimatedDriveInfo info) {}

  @Override
  public void onDriveResume(Context context, DriveResumeInfo driveResumeInfo) {}

  @Override
  public void onDriveStart(Context context, DriveStartInfo driveStartInfo) {}

  /**
   * Both error and warning flags are ignored, so problems with the SDK settings produce no
   * reaction here.
   */
  @Override
  public void onGallevoSettingsConfigChanged(Context context, boolean errorsFound, boolean warningsFound) {}
}
