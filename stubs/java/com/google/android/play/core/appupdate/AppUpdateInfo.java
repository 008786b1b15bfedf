// Stand-in for Play Core's com.google.android.play.core.appupdate.AppUpdateInfo: whether an update
// is available (UpdateAvailability) and which update types (AppUpdateType) it allows.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public class AppUpdateInfo {
  private final int updateAvailability;
  private final boolean immediateAllowed;

  AppUpdateInfo(int updateAvailability, boolean immediateAllowed) {
    this.updateAvailability = updateAvailability;
    this.immediateAllowed = immediateAllowed;
  }

  public int updateAvailability() {
    return updateAvailability;
  }

  public boolean isUpdateTypeAllowed(int appUpdateType) {
    return appUpdateType == AppUpdateType.IMMEDIATE && immediateAllowed;
  }

  @Override public String toString() {
    return "AppUpdateInfo{updateAvailability=" + updateAvailability + ", immediateAllowed="
        + immediateAllowed + "}";
  }
}
