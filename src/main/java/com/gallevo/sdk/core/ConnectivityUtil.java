package com.gallevo.sdk.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Checks of the environment the SDK runs in: testing mode, network, what the manifest allows.
 */
public class ConnectivityUtil {

  /**
   * Testing mode is on when the mock-drive library that TestingGallevoSdk drives is on the class
   * path.
   */
  public static boolean isTestingMode(Context context) {
    try {
      // Only ClassNotFoundException means testing mode is off; the class itself is not used.
      Class.forName("com.gallevo.sdk.testing.mockdrive.internal.GallevoMock");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * From Android O on the trip service runs in the foreground, which needs a notification.
   */
  public static boolean isNotificationProviderRequired(Context context) {
    // The context is not read; the answer depends on the API level alone.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  public static boolean isServiceStartAllowed(Context context) {
    return true;
  }

  /**
   * Uploads are disabled by the manifest meta-data "com.gallevo.sdk.upload_disabled" set to true.
   */
  public static boolean isUploadDisabled(Context context) {
    try {
      ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      // Missing meta-data, or a package that cannot be found, leaves uploads enabled.
      return appInfo.metaData != null
          && appInfo.metaData.getBoolean("com.gallevo.sdk.upload_disabled", false);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static boolean isNetworkAvailable(Context context) {
    return GallevoUtil.isNetworkConnected(context);
  }

  public static boolean isNetworkUnavailable(Context context) {
    return !isNetworkAvailable(context);
  }
}
