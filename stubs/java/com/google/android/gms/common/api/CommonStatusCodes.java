// Stand-in for Google Play services' com.google.android.gms.common.api.CommonStatusCodes: the
// names of the codes that the stand-in services answer.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
  public static final int SUCCESS = 0;
  public static final int RESOLUTION_REQUIRED = 6;

  public static String getStatusCodeString(int statusCode) {
    switch (statusCode) {
      case SUCCESS:
        return "SUCCESS";
      case RESOLUTION_REQUIRED:
        return "RESOLUTION_REQUIRED";
      default:
        return "unknown status code: " + statusCode;
    }
  }
}
