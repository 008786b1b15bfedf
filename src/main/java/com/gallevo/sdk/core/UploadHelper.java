package com.gallevo.sdk.core;

import android.content.Context;

/**
 * Readies the uploads of a worker run: they read the driver id through GallevoUtil.getUserId,
 * which needs the application context.
 */
public class UploadHelper {

  public static void init(Context context) {
    // The application context is stored in a static field, so no activity is held by it.
    GallevoUtil.appContext = context.getApplicationContext();
  }
}
