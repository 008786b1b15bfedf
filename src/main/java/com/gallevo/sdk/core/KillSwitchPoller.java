/*
 * Runs one periodic check against the authentication endpoint and acts on the status. A 401 or 403
 * starts or continues a failure streak stored in shared preferences, and calls uploadDebugData
 * once the streak grows long enough. A 200 clears the streak and stores the fresh response. Other
 * statuses are only logged. Cancellation of the given job is the only path that reports failure.
 */
package com.gallevo.sdk.core;

import android.content.Context;

import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.services.GallevoWorker;

import kotlinx.coroutines.Job;

public class KillSwitchPoller {

  public Context context;

  public KillSwitchPoller(Context context) {
    this.context = context;
  }

  public GallevoWorker.TaskOutcome checkApplication(Job coroutineScope) {
    SdkLogger.debug("KillSwitchPoller", "checkApplication", "killSwitchPollerTask running");
    GallevoSharedPreferences preferenceStore = GallevoSharedPreferences.getInstance(context);
    GallevoConfiguration configuration = preferenceStore.getConfiguration();
    String androidId = GallevoUtil.getAndroidId(context);
    GallevoWorker.TaskOutcome result;
    // A cancelled job skips the network call and reports FAILURE without touching the stored
    // failure timestamp.
    if (coroutineScope.isCancelled()) {
      result = GallevoWorker.TaskOutcome.FAILURE;
    } else {
      GallevoAuthenticateResponse response = GallevoUtil.getAuthenticateResponse(context, configuration, androidId);
      if (response.statusCode == 403 || response.statusCode == 401) {
        long firstAuthenticationFailureTimestamp = preferenceStore.getFirstAuthenticationFailureTimestamp();
        // -1 means no streak is running, so the first unauthorized response only records the
        // current time.
        if (firstAuthenticationFailureTimestamp == -1L) {
          preferenceStore.setFirstAuthenticationFailureTimestamp(Clock.now());
        } else if (Clock.now() - firstAuthenticationFailureTimestamp > 72000000L) {
          // Unauthorized for more than 20 hours in a row.
          SdkLogger.debug("KillSwitchPoller", "checkApplication", "Tearing down SDK because of consecutive" + " unauthorized attempt.");
          GallevoImpl.uploadDebugData(context, null);
        }
      } else if (response.statusCode != 200) {
        // Statuses other than 200, 401 and 403 neither start nor clear the failure streak.
        SdkLogger.debug("KillSwitchPoller", "checkApplication", response.statusCode + " error checking application validity");
      } else {
        SdkLogger.debug("KillSwitchPoller", "checkApplication", "Application is still valid.");
        // Any successful check ends the streak, so later 401 or 403 responses start counting from
        // zero again.
        preferenceStore.setFirstAuthenticationFailureTimestamp(-1L);
        GallevoUtil.flushAll();
        GallevoSharedPreferences.getInstance(context).setAuthenticateResponse(response);
        GallevoUtil.resetPendingState();
      }
      // Every completed check, including unauthorized ones, is reported as SUCCESS to the worker.
      result = GallevoWorker.TaskOutcome.SUCCESS;
    }
    return result;
  }

}
