// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManagerFactory: the app
// store of this machine. It knows of no newer version of the app, so it answers "no update
// available"; only a test may make one available, through setUpdateAvailableForTest.
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
  private static volatile boolean updateAvailable;

  public static AppUpdateManager create(Context context) {
    return new AppUpdateManager();
  }

  /** For tests only: whether the store offers an update (which it allows to be immediate). */
  public static void setUpdateAvailableForTest(boolean available) {
    updateAvailable = available;
  }

  static boolean isUpdateAvailable() {
    return updateAvailable;
  }
}
