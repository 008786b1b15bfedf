/*
 * Answers questions about the running Android release: it builds a version string once at class
 * load, offers "at least" checks against Build.VERSION.SDK_INT, and uses them to decide which
 * runtime permission to check, since the location permission checked moves from fine to background
 * location on Q and later. Permission checks go through hasPermission, which treats a
 * SecurityException as not granted, while isPermissionInManifest reads the permissions the package
 * requests. startServiceCompat picks the service start call by release once ConnectivityUtil
 * allows a start.
 */
package com.gallevo.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

// Check the version of android on which this app is running e.g. Marshmallow.
public class AndroidApiHelper {
    /**
     * Computed once when the class is initialised, so it reflects the device the process runs on.
     */
    public static final String osVersion = getAndroidVersionName();

    private static String getAndroidVersionName() {
        String osVersion = MessageUtil.newStringBuilder("").append(Build.VERSION.SDK_INT).toString();
        String preview = Build.VERSION.CODENAME;
        // Release builds report the codename REL and give just the level, e.g. "29"; a preview
        // build on level 23 or later with codename C and preview number 1 gives "23 C.1".
        if (!"REL".equals(preview)) {
            osVersion = osVersion + " " + preview;
            int deviceMajor = Build.VERSION.SDK_INT;
            // PREVIEW_SDK_INT exists only from M on, so older previews get no preview number.
            if (deviceMajor >= Build.VERSION_CODES.M){
                osVersion = osVersion + "." + Build.VERSION.PREVIEW_SDK_INT;
            }
        }
        return osVersion;
    }

    public static boolean isAtLeastLollipop() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = true;
         }
        return result;
    }

    public static boolean isAtLeastMarshmallow() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = true;
        }
        return result;
    }

    public static boolean isAtLeastNougat() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = true;
        }
        return result;
    }

    public static boolean isAtLeastOreo() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = true;
        }
        return result;
    }

    public static boolean isAtLeastPie(){
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            result = true;
        }
        return result;
    }

    public static boolean isAtLeastQ() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            result = true;
        }
        return result;
    }

    public static boolean hasActivityRecognitionPermission(Context context) {
        // Before Q activity recognition is not treated as a runtime permission here, so it counts
        // as granted.
        if (!AndroidApiHelper.isAtLeastQ()) return true;

        return AndroidApiHelper.hasPermission(
                context, "android.permission.ACTIVITY_RECOGNITION");
    }

    public static boolean hasLocationPermission(Context context) {
        // When ServiceStateMonitor.sensorsEnabled is set, the permission check is skipped and
        // location counts as granted.
        if (ServiceStateMonitor.sensorsEnabled) {
            return true;
        }
        final String permission = AndroidApiHelper.isAtLeastQ() ?
                "android.permission.ACCESS_BACKGROUND_LOCATION" :
                "android.permission.ACCESS_FINE_LOCATION";
        return AndroidApiHelper.hasPermission(context, permission);
    }

    public static boolean hasRequiredPermissions(Context context) {
        return hasLocationPermission(context) && hasActivityRecognitionPermission(context);
    }

    /**
     * Also true when the app does not declare the location permission in its manifest at all.
     */
    public static boolean hasLocationPermissionOrMissingManifestPermission(Context context) {
        final String permission = AndroidApiHelper.isAtLeastQ() ?
                "android.permission.ACCESS_BACKGROUND_LOCATION" :
                "android.permission.ACCESS_FINE_LOCATION";
        // Through hasLocationPermission this is also true whenever
        // ServiceStateMonitor.sensorsEnabled is set.
        return hasLocationPermission(context) || !isPermissionInManifest(context, permission);
    }

    /**
     * Provisional: on Q and later, location granted only while the app is in use, not in the
     * background. Needs the application context that GallevoUtil keeps.
     */
    public static boolean isPermissionProvisional() {
        Context context = GallevoUtil.appContext;
        return context != null && isAtLeastQ()
                && hasPermission(context, "android.permission.ACCESS_FINE_LOCATION")
                && !hasPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    public static long getVersionCode(PackageInfo packageInfo) {
        // Before Pie only the int versionCode is read, widened to long.
        return AndroidApiHelper.isAtLeastPie()
                ? packageInfo.getLongVersionCode()
                : (long)packageInfo.versionCode;
    }

    public static boolean hasPermission(Context context, String permission) {
        try {
            int status = PermissionChecker.getPermissionStatus(context, permission);
            return status == PackageManager.PERMISSION_GRANTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    public static boolean isPermissionInManifest(
            Context context, String desiredPermission) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(
                context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissions = pi.requestedPermissions;
            if (permissions == null) return false;
            for (String p : permissions) {
                if (p.equals(desiredPermission)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package is logged and falls through to false.
            SdkLogger.debug("AndroidApiHelper", "isPermissionInManifest",
                "Could not find package: %s", context.getPackageName());
        }
        return false;
    }

    public static boolean startServiceCompat(Context context, Intent intent) {
        // Returns false without starting anything when ConnectivityUtil refuses; true only means
        // the start call was made.
        if (ConnectivityUtil.isServiceStartAllowed(context)) {
            // From Android O on, the service is started as a foreground service.
            if (AndroidApiHelper.isAtLeastOreo()) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            return true;
        }
        return false;
    }

}
