// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateManager: it asks the
// app store stand-in (AppUpdateManagerFactory) whether an update is available.
package com.google.android.play.core.appupdate;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {

  AppUpdateManager() {
  }

  public Task<AppUpdateInfo> getAppUpdateInfo() {
    boolean available = AppUpdateManagerFactory.isUpdateAvailable();
    return new Task<>(new AppUpdateInfo(
        available ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE,
        available));
  }
}
