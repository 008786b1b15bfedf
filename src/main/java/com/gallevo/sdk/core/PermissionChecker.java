/*
 * Checks a permission for the current process at both the runtime-permission and app-op level,
 * returning PERMISSION_GRANTED, PERMISSION_DENIED, or PERMISSION_DENIED - 1 when the permission is
 * held but its app op is not allowed.
 */
package com.gallevo.sdk.core;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecker {

  public static int getPermissionStatus(Context context, String permission) {
    int pid = android.os.Process.myPid();
    int uid = android.os.Process.myUid();
    String packageName = context.getPackageName();

    int result = context.checkPermission(permission, pid, uid);
    if (result == PackageManager.PERMISSION_DENIED) {
      return PackageManager.PERMISSION_DENIED;
    }

    String op;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      op = AppOpsManager.permissionToOp(permission);
    } else {
      op = null;
    }
    // Permissions with no app op, and every permission below API 23, are decided by the runtime
    // check alone.
    if (op == null) {
      return PackageManager.PERMISSION_GRANTED;
    }

    if (packageName == null) {
      // Fall back to the first package sharing this uid.
      String[] packages = context.getPackageManager().getPackagesForUid(uid);
      if (packages != null && packages.length > 0) {
        packageName = packages[0];
      } else {
        return PackageManager.PERMISSION_DENIED;
      }
    }

    int mode;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
      // The no-throw variant reports errors as a mode rather than an exception, and any mode other
      // than allowed gives the last result below.
      mode = appOpsManager.noteProxyOpNoThrow(op, packageName);
    } else {
      mode = AppOpsManager.MODE_IGNORED;
    }
    return mode == AppOpsManager.MODE_ALLOWED
        ? PackageManager.PERMISSION_GRANTED
        : PackageManager.PERMISSION_DENIED - 1;
  }
}
