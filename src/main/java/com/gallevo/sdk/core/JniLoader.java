package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Helper class for loading jni libraries.
 */
public final class JniLoader {
  @SuppressLint("StaticFieldLeak")
  public static final JniLoader INSTANCE = new JniLoader();

  public Context applicationContext;

  /**
   * Loads the resources necessary to resolve native method calls.
   */
  public void init(Context context) {
    // Only the first non-null context is kept; later calls reuse it.
    if (context != null && applicationContext == null) {
      applicationContext = context.getApplicationContext();
    }
    // Libraries are loaded on every call, even if the context stayed null.
    loadLibraries("zdcd");
  }

  public final synchronized void loadLibraries(String... libraryNames) {
    try {
      if (applicationContext != null) {
        // With an application context, libraries go through ReLinker, whose log
        // messages are forwarded to SdkLogger.
        com.getkeepsafe.relinker.ReLinkerInstance soLoader = com.getkeepsafe.relinker.ReLinker.log(new com.getkeepsafe.relinker.ReLinker.Logger() {
          @Override
          public void log(String s) {
            SdkLogger.debug("JniLoader", "log", s);
          }
        });
        for (String libraryName : libraryNames) {
          soLoader.loadLibrary(applicationContext, libraryName);
        }
      } else {
        // Without an application context, fall back to the system loader.
        for (String libraryName : libraryNames) {
          System.loadLibrary(libraryName);
        }
      }
    } catch (UnsatisfiedLinkError e) {
      String errorMessage = "Native code library failed to load.\n %s: " + e.getMessage();
      SdkLogger.error("JniLoader", "loadLibraries", errorMessage);
      ExceptionLogger.report(e);
      // The error is rethrown after reporting, so callers still see the load failure.
      throw e;
    }
  }
}
