// Stand-in for Play Core's com.google.android.play.core.install.model.AppUpdateType: the
// update flows an update may allow.
package com.google.android.play.core.install.model;

public final class AppUpdateType {
  public static final int IMMEDIATE = 1;

  private AppUpdateType() {
  }
}
