package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

  @Test
  public void grantsOnlyWhatTheAppHolds() {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals("com.galrizo.boomrangdriver", app.getPackageName());
    assertEquals(PackageManager.PERMISSION_DENIED,
        PermissionChecker.getPermissionStatus(app, Manifest.permission.ACCESS_FINE_LOCATION));
    Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    assertEquals(PackageManager.PERMISSION_GRANTED,
        PermissionChecker.getPermissionStatus(app, Manifest.permission.ACCESS_FINE_LOCATION));
  }
}
