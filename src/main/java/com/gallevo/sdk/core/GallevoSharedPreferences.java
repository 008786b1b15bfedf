/*
 * Keeps the SDK's persistent state in a private SharedPreferences file and caches each value in a
 * field of one shared instance. getInstance opens the file on its first call, copies selected
 * string entries out of the default preferences once, and converts an SdkConfig stored as JSON
 * text into Base64 binary form. Apart from the migration flag, every value goes to disk as a
 * string through getPreference and putPreference. Getters fill their field from storage lazily
 * while it is null (or -1), and setters update both field and storage. reset() drops only the
 * caches, while clear() also wipes the file. getInstance must run before any other method, since
 * preferences starts out null.
 */
package com.gallevo.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.gallevo.sdk.NotificationProvider;
import com.gallevo.sdk.GallevoBroadcastReceiver;
import com.gallevo.sdk.GallevoConfiguration;
import com.gallevo.sdk.GallevoDriveDetectionMode;
import com.gallevo.sdk.data.RecognizedActivity;
import com.microsoft.thrifty.ThriftException;
import com.microsoft.thrifty.protocol.BinaryProtocol;
import com.microsoft.thrifty.protocol.JsonProtocol;
import com.microsoft.thrifty.transport.BufferTransport;
import com.microsoft.thrifty.transport.Transport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

public class GallevoSharedPreferences {

  /**
   * Created eagerly, but unusable until getInstance assigns preferences, because every read and
   * write goes through that field.
   */
  public static final GallevoSharedPreferences INSTANCE = new GallevoSharedPreferences();

  /**
   * Null until getInstance runs. getPreference and putPreference dereference it without a check,
   * so calling them earlier throws NullPointerException.
   */
  public SharedPreferences preferences;
  /**
   * -1 means "not loaded yet". getConfigVersion reads storage again while the field holds -1, so a
   * stored -1 is re-read on every call.
   */
  public int configVersion = -1;
  /**
   * Uses the same -1 sentinel as configVersion. getLastSdkMetricTimestamp re-reads storage
   * whenever the cached value is -1.
   */
  public long lastSdkMetricTimestamp = -1;
  public String driverId;
  /**
   * Raw Thrift binary form of the SdkConfig, decoded from the Base64 text on disk. sdkConfig below
   * holds the parsed form of the same data.
   */
  public byte[] sdkConfigBytes;
  public SdkConfig sdkConfig;
  /**
   * The boxed fields from here on use null to mean "not read from storage yet". The matching
   * getter loads the preference on its next call, and reset() sets most of them back to null.
   */
  public Long debugTimestamp;
  public Long firstAuthenticationFailureTimestamp;
  public Long lastAuthenticationSuccessTimestamp;
  public Long feedbackTimestamp;
  public Class<? extends GallevoBroadcastReceiver> appIntentService;
  public String sessionId;
  public String lastSavedDriverKey;
  public String trackingId;
  public Class<? extends NotificationProvider> notificationProviderClass;
  public Boolean isSdkSetupInternally;
  public Boolean isSdkSetupExternally;
  /**
   * Derived flag rather than a stored one. setAppIntentService and reset() null it so
   * isUsingDefaultAppIntentService recomputes it.
   */
  public Boolean useDefaultAppIntentService;
  public Boolean useDefaultNotificationProvider;
  public Boolean locationPermissionState;
  public TripPeriod insurancePeriod;
  public Long lastUploadJobTimestamp;
  public Boolean partialTripExists;
  public Boolean lastPowerSaverModeStatus;
  public Long lastResetConnectionsTimestamp;
  public Boolean settingsErrors;
  public Boolean settingsWarnings;

  /**
   * Only these keys are copied from the default preferences into the private file during the
   * one-time migration. Their old entries are then removed, and other keys in the default file are
   * left alone.
   */
  public static final EnumSet<PreferenceKey> MIGRATABLE_KEYS = EnumSet
      .of(PreferenceKey.SESSION_ID, PreferenceKey.TRACKING_ID,
          PreferenceKey.GALLEVO_CONFIGURATION, PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP,
          PreferenceKey.GALLEVO_CONFIG_VERSION, PreferenceKey.APP_INTENT_SERVICE,
          PreferenceKey.GALLEVO_SDK_CONFIG, PreferenceKey.LAST_SAVED_DRIVER_KEY,
          PreferenceKey.DEBUG_TIMESTAMP, PreferenceKey.FEEDBACK_TIMESTAMP);

  private static final String TAG= "GallevoSharedPreferences";

  /**
   * Each constant carries the name under which its value is stored. Renaming a constant leaves
   * existing data readable, but changing its string orphans whatever was saved under the old name.
   */
  enum PreferenceKey {
    SESSION_ID("gallevo_latest_session_id"),
    INSURANCE_PERIOD("gallevo_insurance_period"),
    TRACKING_ID("gallevo_latest_tracking_id"),
    GALLEVO_CONFIGURATION("gallevo_configuration"),
    LAST_AUTHENTICATION_SUCCESS_TIMESTAMP("gallevo_last_authentication_success"),
    GALLEVO_CONFIG_VERSION("gallevo_config_version"),
    APP_INTENT_SERVICE("gallevo_app_intent_service"),
    NOTIFICATION_PROVIDER_CLASS("gallevo_notification_provider"),
    GALLEVO_SDK_CONFIG("gallevo_sdk_config"),
    LAST_SAVED_DRIVER_KEY("last_saved_driver_key"),
    DEBUG_TIMESTAMP("debug_timestamp"),
    FEEDBACK_TIMESTAMP("gallevo_latest_feedback_timestamp"),
    LAST_SDK_METRIC_TIMESTAMP("gallevo_last_sdk_metric_timestamp"),
    /**
     * The five job timestamps use the job type's tag from WorkScheduler as their key name, so
     * their storage names follow whatever those tags return.
     */
    LAST_UPLOAD_JOB_TIMESTAMP(WorkScheduler.JobType.UPLOAD.getTag()),
    LAST_CLEANUP_JOB_TIMESTAMP(WorkScheduler.JobType.CLEANUP.getTag()),
    LAST_LAME_DUCK_WATERMARK_TIMESTAMP(WorkScheduler.JobType.LAME_DUCK_WATERMARK.getTag()),
    LAST_KILL_SWITCH_POLLER_TIMESTAMP(WorkScheduler.JobType.KILL_SWITCH_POLLER.getTag()),
    LAST_RESET_CONNECTIONS_TIMESTAMP(WorkScheduler.JobType.RESET_CONNECTIONS.getTag()),
    MIGRATED("gallevo_migrated"),
    LAST_ACTIVITY("gallevo_last_activity"),
    LAST_ACTIVITY_GENERATED_AT_TIMESTAMP("gallevo_last_activity_generated_at_timestamp"),
    LAST_ACTIVITY_TIMESTAMP("gallevo_last_activity_timestamp"),
    FIRST_AUTHENTICATION_FAILURE_TIMESTAMP("gallevo_first_authentication_failure"),
    PARTIAL_TRIP_EXISTS("partial_trip_exists"),
    DRIVER_ID("gallevo_driver_id"),
    IS_SDK_SETUP_INTERNALLY("gallevo_is_sdk_setup_internally"),
    IS_SDK_SETUP_EXTERNALLY("gallevo_is_sdk_setup_externally"),
    LOCATION_MODE_STATE("location_mode_state"),
    GOOGLE_PLAY_LOCATION_STATE("google_play_location_state"),
    LOCATION_PERMISSION_STATE("location_settings_state"),
    SEND_LOCATION_SETTING_BROADCAST("send_location_setting_broadcast"),
    LAST_POWER_SAVER_MODE_STATUS("last_power_saver_mode_status"),
    PUBLIC_KEY_FOR_ENCRYPTION("public_key_for_encryption"),
    SETTINGS_ERRORS("settings_errors"),
    SETTINGS_WARNINGS("settings_warnings"),
    GALLEVO_BINARY_SDK_CONFIG("gallevo_binary_sdk_config");

    public final String value;

    PreferenceKey(String value) {
      this.value = value;
    }
  }

  /**
   * These names are only ever deleted from the default preferences during migration; nothing in
   * this class reads them.
   */
  enum LegacyKey {
    GALLEVO_AUTHENTICATION_RESPONSE("gallevo_authentication_response"),
    APPLICATION_KEY_STRING("gallevo_application_key"),
    USERID("gallevo_latest_userid"),
    BUILD_VERSION("kBuildVersionKey");

    public final String value;

    LegacyKey(String value) {
      this.value = value;
    }
  }

  /**
   * Only the first call does any work. Later calls find preferences set and return at once, and
   * the static synchronized lock stops two first callers from migrating twice.
   */
  public static synchronized GallevoSharedPreferences getInstance(Context context) {
    if (INSTANCE.preferences == null) {
      SharedPreferences preferences = context
          .getSharedPreferences("com.gallevo.sdk._prefs", Context.MODE_PRIVATE);
      // The MIGRATED boolean is set on both branches below, so the copy from the default
      // preferences happens at most once, until clear() wipes the file and its flag.
      if (!preferences.getBoolean(PreferenceKey.MIGRATED.value, false)) {
        SharedPreferences legacyPreferences = PreferenceManager
            .getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = preferences.edit();

        // A configuration entry in the default preferences is taken as the sign that old data
        // exists. Without it the default file is left untouched and only the flag is written.
        if (legacyPreferences.contains(PreferenceKey.GALLEVO_CONFIGURATION.value)) {
          SharedPreferences.Editor legacyEditor = legacyPreferences.edit();
          for (PreferenceKey key : MIGRATABLE_KEYS) {
            final String value = key.value;
            try {
              // getString throws ClassCastException when the key holds a non-string value. Such an
              // entry skips the remove below and stays in the default file.
              String preferenceValue = legacyPreferences.getString(value, null);
              if (preferenceValue != null) {
                prefsEditor.putString(value, preferenceValue);
              }

              // Runs even when the value was absent, which simply removes nothing.
              legacyEditor.remove(value);
            } catch (ClassCastException e) {
              // Ignore values that were not stored as strings.
            }
          }
          // Old-only entries are dropped without being copied.
          for (LegacyKey legacyKey : LegacyKey.values()) {
            legacyEditor.remove(legacyKey.value);
          }

          // The flag is written in the same editor batch as the copied values, so both are applied
          // together.
          prefsEditor.putBoolean(PreferenceKey.MIGRATED.value, true);
          prefsEditor.apply();

          legacyEditor.apply();
        } else {
          prefsEditor.putBoolean(PreferenceKey.MIGRATED.value, true);
          prefsEditor.apply();
        }
      }

      // Assigned before the SdkConfig conversion, because setSdkConfigBytes and the editor below
      // write through INSTANCE.preferences.
      INSTANCE.preferences = preferences;

      // Migrate SdkConfig that was stored in a text JSON format to a binary format.
      String sdkConfigString = preferences.getString(PreferenceKey.GALLEVO_SDK_CONFIG.value, null);
      String binarySdkConfigBytes =
          preferences.getString(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG.value, null);
      // Converts only when JSON text exists and no binary copy does. Since the text key is removed
      // after a successful parse, this branch normally runs once per install.
      if (binarySdkConfigBytes == null && sdkConfigString != null) {
        SdkConfig sdkConfig;
        try {
          Transport transport = new BufferTransport();
          // The JSON text is placed in an in-memory buffer, then read back through Thrift's JSON
          // protocol to build the SdkConfig object.
          transport.write(sdkConfigString.getBytes(StandardCharsets.UTF_8));
          JsonProtocol protocol = new JsonProtocol(transport);
          sdkConfig = SdkConfig.ADAPTER.read(protocol);
        } catch (IOException exception) {
          SdkLogger.error("Unable to write SDKConfig JSON bytes to transport: "
              + exception.getMessage());
          ExceptionLogger.report(exception);
          sdkConfig = null;
        } catch (ThriftException exception) {
          throw new NullPointerException("Couldn't read SdkConfig from JSON protocol ");
        }
        // When no object could be built, the text key is kept and only logged, so the conversion
        // is tried again the next time a process first calls getInstance.
        if (sdkConfig == null) {
          SdkLogger.debug(TAG, "migrateSdkConfig", "Cannot build sdk config from string: "
              + sdkConfigString);
        } else {
          byte[] sdkConfigBytes = null;
          try {
            BufferTransport buffer = new BufferTransport();
            sdkConfig.write(new BinaryProtocol(buffer));
            // Reads everything the binary protocol wrote into the buffer and copies it into a new
            // array of exactly that length.
            byte[] writtenBytes = buffer.b.readByteArray();
            byte[] copiedBytes = new byte[writtenBytes.length];
            System.arraycopy(writtenBytes, 0, copiedBytes, 0, writtenBytes.length);
            sdkConfigBytes = copiedBytes;
          } catch (IOException exception) {
            SdkLogger.error("Unable to write SDKConfig to protocol: " + exception.getMessage());
            ExceptionLogger.report(exception);
          }
          // Saves the bytes as Base64 under the binary key, parses them into the cached sdkConfig,
          // and sets the log level from it.
          INSTANCE.setSdkConfigBytes(sdkConfigBytes);
          SharedPreferences.Editor editor = INSTANCE.preferences.edit();
          // Removing the text key makes the condition at the top of this block false on later
          // starts.
          editor.remove(PreferenceKey.GALLEVO_SDK_CONFIG.value);
          editor.apply();
        }
      }
    }
    return INSTANCE;
  }

  public synchronized String getPublicKeyForEncryption() {
    return getPreference(PreferenceKey.PUBLIC_KEY_FOR_ENCRYPTION);
  }

  public synchronized void setPublicKeyForEncryption(String publicKey) {
    putPreference(PreferenceKey.PUBLIC_KEY_FOR_ENCRYPTION, publicKey);
  }

  /**
   * The field is written after storage, and both happen under the instance lock, so readers never
   * see them disagree.
   */
  public synchronized void setSettingsErrors(boolean settingsErrors) {
    putPreference(PreferenceKey.SETTINGS_ERRORS, String.valueOf(settingsErrors));
    this.settingsErrors = settingsErrors;
  }

  public synchronized boolean isSettingsErrors() {
    // The cache is only filled when a value is stored. With nothing stored, every call reads
    // storage again and returns false.
    if (settingsErrors == null) {
      String string = getPreference(PreferenceKey.SETTINGS_ERRORS);
      if (string != null) {
        // Boolean.valueOf yields true only for the text "true", ignoring case. Any other stored
        // text reads as false.
        settingsErrors = Boolean.valueOf(string);
      }
    }
    return settingsErrors == null ? false : settingsErrors;
  }

  public synchronized void setSettingsWarnings(boolean settingsWarnings) {
    putPreference(PreferenceKey.SETTINGS_WARNINGS, String.valueOf(settingsWarnings));
    this.settingsWarnings = settingsWarnings;
  }

  public synchronized boolean isSettingsWarnings() {
    if (settingsWarnings == null) {
      String string = getPreference(PreferenceKey.SETTINGS_WARNINGS);
      if (string != null) {
        settingsWarnings = Boolean.valueOf(string);
      }
    }
    return settingsWarnings == null ? false : settingsWarnings;
  }

  public synchronized void setLastPowerSaverModeStatus(boolean isPowerSaveModeOn) {
    lastPowerSaverModeStatus = isPowerSaveModeOn;
    putPreference(PreferenceKey.LAST_POWER_SAVER_MODE_STATUS, String.valueOf(isPowerSaveModeOn));
  }

  /**
   * Same lazy pattern as the other boolean flags: an absent key gives false, and it is not cached.
   */
  public synchronized boolean isPowerSaverModeOn() {
    if (lastPowerSaverModeStatus == null) {
      String string = getPreference(PreferenceKey.LAST_POWER_SAVER_MODE_STATUS);
      if (string != null) {
        lastPowerSaverModeStatus = Boolean.parseBoolean(string);
      }
    }
    return lastPowerSaverModeStatus == null ? false : lastPowerSaverModeStatus.booleanValue();
  }

  /**
   * Sets driverId. This can be null.
   *
   * @param driverId String
   */
  public synchronized void setDriverId(String driverId) {
    this.driverId = driverId;
    // Passing null stores null, which SharedPreferences treats as removing the key.
    putPreference(PreferenceKey.DRIVER_ID, driverId);
  }

  /**
   * Gets driverId.
   *
   * @return String Returns driverId. Can be null.
   */
  public synchronized String getDriverId() {
    if (driverId == null) {
      // If nothing is stored the field stays null, so each call goes back to storage until a value
      // appears.
      driverId = getPreference(PreferenceKey.DRIVER_ID);
    }
    return driverId;
  }

  public synchronized void setSdkSetupInternally(boolean isSdkSetupInternally) {
    this.isSdkSetupInternally = isSdkSetupInternally;
    putPreference(PreferenceKey.IS_SDK_SETUP_INTERNALLY, String.valueOf(this.isSdkSetupInternally));
  }

  public synchronized boolean isSdkSetupInternally() {
    if (isSdkSetupInternally == null) {
      String string = getPreference(PreferenceKey.IS_SDK_SETUP_INTERNALLY);
      if (string != null) {
        isSdkSetupInternally = Boolean.parseBoolean(string);
      }
    }
    // Boolean.TRUE.equals turns the unset (null) case into false without unboxing a null.
    return Boolean.TRUE.equals(isSdkSetupInternally);
  }

  public synchronized void setSdkSetupExternally(boolean isSdkSetupExternally) {
    this.isSdkSetupExternally = isSdkSetupExternally;
    putPreference(PreferenceKey.IS_SDK_SETUP_EXTERNALLY, String.valueOf(isSdkSetupExternally));
  }

  public synchronized boolean isSdkSetupExternally() {
    if (isSdkSetupExternally == null) {
      String string = getPreference(PreferenceKey.IS_SDK_SETUP_EXTERNALLY);
      if (string != null) {
        isSdkSetupExternally = Boolean.parseBoolean(string);
      }
    }
    return Boolean.TRUE.equals(isSdkSetupExternally);
  }

  /**
   * setAuthenticateResponse writes -1 here after a successful authentication. The getter also
   * returns -1 when nothing is stored, so -1 covers both cases.
   */
  public synchronized void setFirstAuthenticationFailureTimestamp(long firstAuthenticationFailureTimestamp) {
    this.firstAuthenticationFailureTimestamp = firstAuthenticationFailureTimestamp;
    putPreference(PreferenceKey.FIRST_AUTHENTICATION_FAILURE_TIMESTAMP,
        String.valueOf(firstAuthenticationFailureTimestamp));
  }

  public synchronized long getFirstAuthenticationFailureTimestamp() {
    if (firstAuthenticationFailureTimestamp == null) {
      String string = getPreference(PreferenceKey.FIRST_AUTHENTICATION_FAILURE_TIMESTAMP);
      if (string != null) {
        // Long.parseLong throws NumberFormatException on non-numeric text. The setter always
        // stores the decimal form from String.valueOf.
        firstAuthenticationFailureTimestamp = Long.parseLong(string);
      }
    }
    return firstAuthenticationFailureTimestamp == null ? -1L : firstAuthenticationFailureTimestamp;
  }

  public synchronized void setLastAuthenticationSuccessTimestamp(Long lastAuthenticationSuccessTimestamp) {
    // A null argument removes the stored key and clears the cache, so the getter then reports -1.
    if (lastAuthenticationSuccessTimestamp == null) {
      putPreference(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP, null);
    } else {
      putPreference(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP,
          lastAuthenticationSuccessTimestamp.toString());
    }
    this.lastAuthenticationSuccessTimestamp = lastAuthenticationSuccessTimestamp;
  }

  public synchronized Long getLastAuthenticationSuccessTimestamp() {
    if (lastAuthenticationSuccessTimestamp == null) {
      String string = getPreference(PreferenceKey.LAST_AUTHENTICATION_SUCCESS_TIMESTAMP);
      if (string != null) {
        lastAuthenticationSuccessTimestamp = Long.parseLong(string);
      }
    }
    // The return type is Long, but the result is never null: an absent value gives -1L.
    return lastAuthenticationSuccessTimestamp == null ? -1L : lastAuthenticationSuccessTimestamp;
  }

  public synchronized void setFeedbackTimestamp(Long feedbackTimestamp) {
    if (feedbackTimestamp == null) {
      putPreference(PreferenceKey.FEEDBACK_TIMESTAMP, null);
    } else {
      putPreference(PreferenceKey.FEEDBACK_TIMESTAMP,
          feedbackTimestamp.toString());
    }
    this.feedbackTimestamp = feedbackTimestamp;
  }

  public synchronized Long getFeedbackTimestamp() {
    if (feedbackTimestamp == null) {
      String string = getPreference(PreferenceKey.FEEDBACK_TIMESTAMP);
      if (string != null) {
        feedbackTimestamp = Long.parseLong(string);
      }
    }
    // Unlike the authentication timestamps, this returns null when nothing is stored, so callers
    // must handle null.
    return feedbackTimestamp;
  }

  public synchronized void setLastUploadJobTimestamp(long uploadJobTimestamp) {
    this.lastUploadJobTimestamp = uploadJobTimestamp;
    putPreference(PreferenceKey.LAST_UPLOAD_JOB_TIMESTAMP, String.valueOf(uploadJobTimestamp));
  }

  public synchronized long getLastUploadJobTimestamp() {
    if (lastUploadJobTimestamp == null) {
      String string = getPreference(PreferenceKey.LAST_UPLOAD_JOB_TIMESTAMP);
      if (string != null) {
        lastUploadJobTimestamp = Long.parseLong(string);
      }
    }
    return lastUploadJobTimestamp == null ? -1L : lastUploadJobTimestamp;
  }

  /**
   * The cleanup, lame-duck and kill-switch timestamps have no cached field, so every read goes
   * straight to storage. The kill-switch value has only a setter here.
   */
  public synchronized void setLastCleanupJobTimestamp(long cleanupJobTimestamp) {
    putPreference(PreferenceKey.LAST_CLEANUP_JOB_TIMESTAMP, String.valueOf(cleanupJobTimestamp));
  }

  public synchronized long getLastCleanupJobTimestamp() {
    String string = getPreference(PreferenceKey.LAST_CLEANUP_JOB_TIMESTAMP);
    if (string != null) {
      return Long.parseLong(string);
    }
    // -1 is the "never run" answer when the key is absent.
    return -1L;
  }

  public synchronized void setLastLameDuckWatermarkTimestamp(long lameDuckWatermarkTimestamp) {
    putPreference(PreferenceKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP,
        String.valueOf(lameDuckWatermarkTimestamp));
  }

  public synchronized long getLastLameDuckWatermarkTimestamp() {
    String string = getPreference(PreferenceKey.LAST_LAME_DUCK_WATERMARK_TIMESTAMP);
    if (string != null) {
      return Long.parseLong(string);
    }
    return -1L;
  }

  public synchronized void setLastKillSwitchPollerTimestamp(long killSwitchPollerTimestamp) {
    putPreference(PreferenceKey.LAST_KILL_SWITCH_POLLER_TIMESTAMP,
        String.valueOf(killSwitchPollerTimestamp));
  }

  public synchronized void setLastResetConnectionsTimestamp(long resetConnectionsTimestamp) {
    this.lastResetConnectionsTimestamp = resetConnectionsTimestamp;
    putPreference(PreferenceKey.LAST_RESET_CONNECTIONS_TIMESTAMP,
        String.valueOf(resetConnectionsTimestamp));
  }

  public synchronized long getLastResetConnectionsTimestamp() {
    if (lastResetConnectionsTimestamp == null) {
      String string = getPreference(PreferenceKey.LAST_RESET_CONNECTIONS_TIMESTAMP);
      if (string != null) {
        lastResetConnectionsTimestamp = Long.parseLong(string);
      }
    }
    return lastResetConnectionsTimestamp == null ? -1L : lastResetConnectionsTimestamp;
  }

  public synchronized void setDebugTimestamp(Long debugTimestamp) {
    if (debugTimestamp == null) {
      putPreference(PreferenceKey.DEBUG_TIMESTAMP, null);
    } else {
      putPreference(PreferenceKey.DEBUG_TIMESTAMP, debugTimestamp.toString());
    }
    this.debugTimestamp = debugTimestamp;
  }

  public synchronized Long getDebugTimestamp() {
    if (debugTimestamp == null) {
      String string = getPreference(PreferenceKey.DEBUG_TIMESTAMP);
      if (string != null) {
        debugTimestamp = Long.parseLong(string);
      }
    }
    return debugTimestamp;
  }

  public synchronized void setConfiguration(GallevoConfiguration configuration) {
    // Both a null configuration and one whose toJson returns null take the clearing branch.
    JSONObject json=null;
    boolean clear= true;
    if (configuration != null) {
      json = configuration.toJson();
      clear = json == null;
    }

    if (clear) {
      putPreference(PreferenceKey.GALLEVO_CONFIGURATION, null);
      // Version -1 makes getConfiguration return null even if JSON were still present.
      setConfigVersion(-1);
    } else {
      String jsonString = json.toString();
      SdkLogger.debug(TAG, "setConfiguration", "Saving config json: %s", jsonString);
      putPreference(PreferenceKey.GALLEVO_CONFIGURATION, jsonString);
      // getConfiguration accepts only version 3, so this number must match the check there.
      setConfigVersion(3);
    }
  }

  public synchronized GallevoConfiguration getConfiguration() {
    int configVersion = getConfigVersion();
    // Only a stored version of 3 yields a configuration. For example, a stored version of 2
    // returns null even when JSON text exists.
    if (configVersion == -1 || 3 != configVersion) {
      return null;
    }
    String jsonString = getPreference(PreferenceKey.GALLEVO_CONFIGURATION);
    if (jsonString == null) {
      return null;
    }
    try {
      JSONObject configObject = new JSONObject(jsonString);
      return new GallevoConfiguration(configObject);
    } catch (JSONException exception) {
      // Malformed JSON is reported and treated as no configuration rather than passed to the
      // caller.
      ExceptionLogger.report(exception);
      return null;
    }
  }

  public synchronized void setAuthenticateResponse(GallevoAuthenticateResponse authenticateResponse) {
    if (authenticateResponse != null) {
      // A non-null response is applied only when networkResponse is true and the status is HTTP
      // 200. Anything else returns early and leaves all stored values as they were.
      if (!authenticateResponse.networkResponse || authenticateResponse.statusCode != HttpURLConnection.HTTP_OK) {
        return;
      }

      // Order matters: the config bytes are stored before version 3 is set, and the failure
      // timestamp goes back to -1 once a success time is recorded.
      setSdkConfigBytes(authenticateResponse.sdkConfig);
      setConfigVersion(3);
      setLastAuthenticationSuccessTimestamp(Clock.now());
      setFirstAuthenticationFailureTimestamp(-1L);
    } else {
      // A null response clears the config, version and success time but leaves the first-failure
      // timestamp as it was.
      setSdkConfigBytes(null);
      setConfigVersion(-1);
      setLastAuthenticationSuccessTimestamp(null);
    }
  }

  public synchronized void setConfigVersion(int configVersion) {
    this.configVersion = configVersion;
    putPreference(PreferenceKey.GALLEVO_CONFIG_VERSION, String.valueOf(configVersion));
  }

  public synchronized int getConfigVersion() {
    // -1 serves as both "not loaded" and "cleared". After setConfigVersion(-1), the next call
    // reads the stored "-1" and returns -1 anyway.
    if (configVersion == -1) {
      String string = getPreference(PreferenceKey.GALLEVO_CONFIG_VERSION);
      if (string == null) {
        return -1;
      }
      // Integer.parseInt throws on non-numeric text. The value comes from setConfigVersion's
      // String.valueOf.
      configVersion = Integer.parseInt(string);
    }
    return configVersion;
  }

  public synchronized void setLastSdkMetricTimestamp(long lastSdkMetricTimestamp) {
    this.lastSdkMetricTimestamp = lastSdkMetricTimestamp;
    putPreference(PreferenceKey.LAST_SDK_METRIC_TIMESTAMP, String.valueOf(lastSdkMetricTimestamp));
  }

  public synchronized long getLastSdkMetricTimestamp() {
    if (lastSdkMetricTimestamp == -1) {
      String string = getPreference(PreferenceKey.LAST_SDK_METRIC_TIMESTAMP);
      if (string != null) {
        lastSdkMetricTimestamp = Long.parseLong(string);
      }
    }
    return lastSdkMetricTimestamp;
  }

  public synchronized void setLastActivity(RecognizedActivity recognizedActivity) {
    // recognizedActivity must be non-null. The three keys are written by separate apply calls, and
    // getLastActivity needs all three before it builds a result.
    putPreference(PreferenceKey.LAST_ACTIVITY, recognizedActivity.activity);
    putPreference(PreferenceKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP,
        String.valueOf(recognizedActivity.generatedAtTimestamp));
    putPreference(PreferenceKey.LAST_ACTIVITY_TIMESTAMP,
        String.valueOf(recognizedActivity.timestamp));
  }

  public synchronized RecognizedActivity getLastActivity() {
    String lastActivityType = getPreference(PreferenceKey.LAST_ACTIVITY);
    String timestamp = getPreference(PreferenceKey.LAST_ACTIVITY_TIMESTAMP);
    String generatedAtTimestamp = getPreference(PreferenceKey.LAST_ACTIVITY_GENERATED_AT_TIMESTAMP);
    // If any of the three entries is missing, the result is null rather than a partly filled
    // activity.
    if (lastActivityType == null || timestamp == null || generatedAtTimestamp == null) {
      return null;
    }

    RecognizedActivity recognizedActivity = new RecognizedActivity();
    recognizedActivity.activity = lastActivityType;
    // Both timestamps were saved with String.valueOf, so parsing gives back the same longs.
    recognizedActivity.generatedAtTimestamp = Long.parseLong(generatedAtTimestamp);
    recognizedActivity.timestamp = Long.parseLong(timestamp);
    return recognizedActivity;
  }

  public synchronized void setSessionId(String sessionId) {
    this.sessionId = sessionId;
    putPreference(PreferenceKey.SESSION_ID, sessionId);
  }

  public synchronized String getSessionId() {
    if (sessionId == null) {
      sessionId = getPreference(PreferenceKey.SESSION_ID);

    }
    // The returned value is read from storage on each call.
    return getPreference(PreferenceKey.SESSION_ID);
  }

  @SuppressLint("ApplySharedPref")
  public synchronized void clear() {
    // Clears the caches first, so no getter serves a value from before the wipe.
    GallevoSharedPreferences.reset();
    SharedPreferences.Editor editor = preferences.edit();
    editor.clear();
    // commit writes synchronously, so the file is empty before the method returns; the
    // SuppressLint above silences the lint about that. The MIGRATED flag is wiped too, but
    // preferences stays set, so getInstance does not migrate again in this process.
    editor.commit();
  }

  public synchronized void setTrackingId(String trackingId) {
    this.trackingId = trackingId;
    putPreference(PreferenceKey.TRACKING_ID, trackingId);
  }

  public synchronized String getTrackingId() {
    if (trackingId == null) {
      trackingId = getPreference(PreferenceKey.TRACKING_ID);
    }
    return trackingId;
  }

  public synchronized void setAppIntentService(Class<? extends GallevoBroadcastReceiver> appIntentService) {
    this.appIntentService = appIntentService;
    // Stores the class name, or removes the key when the class is null, so getAppIntentService can
    // reload the class in a later process.
    putPreference(PreferenceKey.APP_INTENT_SERVICE,
        appIntentService == null ? null : appIntentService.getName());
    // Forces isUsingDefaultAppIntentService to recompute against the new class.
    this.useDefaultAppIntentService = null;
  }

  /**
   * The class is loaded by name from this class's loader. A name that no longer resolves, or that
   * does not extend GallevoBroadcastReceiver, yields null.
   */
  public synchronized Class<? extends GallevoBroadcastReceiver> getAppIntentService() {
    if (appIntentService == null) {
      String className = getPreference(PreferenceKey.APP_INTENT_SERVICE);
      if (className != null) {
        try {
          Class<GallevoBroadcastReceiver> clazz = GallevoBroadcastReceiver.class;
          Class<?> cls = getClass().getClassLoader().loadClass(className);
          // A class that exists but does not extend GallevoBroadcastReceiver is ignored. The field
          // stays null, so loading is tried again on the next call.
          if (clazz.isAssignableFrom(cls)) {
            appIntentService = (Class<? extends GallevoBroadcastReceiver>) cls;
          }
        } catch (ClassNotFoundException exception) {
          SdkLogger.warn(TAG,"getAppIntentService",
              "Failed to load application's GallevoBroadcastReceiver");
        }
      }
    }

    return appIntentService;
  }

  public synchronized boolean isUsingDefaultAppIntentService() {
    if (useDefaultAppIntentService == null) {
      // True when the stored class loads, or when no class name is stored at all. It is false only
      // when a name is stored that cannot be loaded as a receiver; for example, a stored name for
      // a class that was removed gives false.
      useDefaultAppIntentService =
          getAppIntentService() != null || getPreference(PreferenceKey.APP_INTENT_SERVICE) == null;
    }
    return useDefaultAppIntentService;
  }

  public synchronized void setNotificationProviderClass(Class<? extends NotificationProvider> notificationProvider) {
    this.notificationProviderClass = notificationProvider;
    // Stores the class name, or removes the key when null, mirroring setAppIntentService.
    putPreference(PreferenceKey.NOTIFICATION_PROVIDER_CLASS,
        notificationProvider == null ? null : notificationProvider.getName());
    // Forces shouldUseDefaultNotificationProvider to recompute on its next call.
    useDefaultNotificationProvider = null;
  }

  public synchronized Class<? extends NotificationProvider> getNotificationProviderClass() {
    if (notificationProviderClass == null) {
      String className = getPreference(PreferenceKey.NOTIFICATION_PROVIDER_CLASS);
      if (className != null) {
        try {
          Class<NotificationProvider> clazz = NotificationProvider.class;
          Class<?> cls = getClass().getClassLoader().loadClass(className);
          // Names that load but do not implement NotificationProvider leave the field null, and
          // the lookup is retried next time.
          if (clazz.isAssignableFrom(cls)) {
            notificationProviderClass = (Class<? extends NotificationProvider>) cls;
          }
        } catch (ClassNotFoundException ignored) {
        }
      }
    }

    return notificationProviderClass;
  }

  public synchronized boolean shouldUseDefaultNotificationProvider(Context context) {
    if (useDefaultNotificationProvider == null) {
      // True when no provider is required or the stored one loads; cached until the provider class
      // changes or reset() runs.
      useDefaultNotificationProvider = !ConnectivityUtil.isNotificationProviderRequired(context)
          || getNotificationProviderClass() != null;
    }

    return useDefaultNotificationProvider;
  }

  public synchronized void setLocationPermissionState(boolean permissionState) {
    this.locationPermissionState = permissionState;
    putPreference(PreferenceKey.LOCATION_PERMISSION_STATE, String.valueOf(permissionState));
  }

  public synchronized boolean isLocationPermissionGranted() {
    if (locationPermissionState == null) {
      String permissionState = getPreference(PreferenceKey.LOCATION_PERMISSION_STATE);
      if (permissionState != null) {
        locationPermissionState = Boolean.parseBoolean(permissionState);
      }
    }
    return locationPermissionState == null ? false : locationPermissionState.booleanValue();
  }

  /**
   * Recomputed from the parsed SdkConfig on each call. The result is null when no config is stored
   * or no credentials can be taken from it.
   */
  public synchronized String getApplicationKey() {
    SdkConfig sdkConfig = getSdkConfig();
    Credentials credentials = GallevoUtil.getSdkKeyFromConfig(sdkConfig);
    return credentials != null ? credentials.applicationId : null;
  }

  public synchronized void setPartialTripExists(boolean partialTripExists) {
    this.partialTripExists = partialTripExists;
    putPreference(PreferenceKey.PARTIAL_TRIP_EXISTS, String.valueOf(partialTripExists));
  }

  public synchronized boolean isPartialTripExists() {
    if (partialTripExists == null) {
      String string = getPreference(PreferenceKey.PARTIAL_TRIP_EXISTS);
      if (string != null) {
        partialTripExists = Boolean.parseBoolean(string);
      }
    }
    return partialTripExists == null ? false : partialTripExists.booleanValue();
  }

  public synchronized TripPeriod getInsurancePeriod() {
    if (insurancePeriod == null) {
      String insurancePeriodString = getPreference(PreferenceKey.INSURANCE_PERIOD);
      if (insurancePeriodString != null) {
        // TripPeriod.valueOf throws IllegalArgumentException for a name that is not one of its
        // constants. The setter stores name(), so values it wrote read back correctly.
        insurancePeriod = TripPeriod.valueOf(insurancePeriodString);
      }
    }

    return insurancePeriod;
  }

  public synchronized void setInsurancePeriod(TripPeriod insurancePeriod) {
    this.insurancePeriod = insurancePeriod;
    // A null period removes the key.
    putPreference(PreferenceKey.INSURANCE_PERIOD,
        insurancePeriod == null ? null : insurancePeriod.name());
  }

  public synchronized String getLastSavedDriverKey() {
    if (lastSavedDriverKey == null) {
      lastSavedDriverKey = getPreference(PreferenceKey.LAST_SAVED_DRIVER_KEY);
    }
    return lastSavedDriverKey;
  }

  public synchronized void setLastSavedDriverKey(String driverKey) {
    this.lastSavedDriverKey = driverKey;
    putPreference(PreferenceKey.LAST_SAVED_DRIVER_KEY, driverKey);
  }

  public synchronized void setSdkConfigBytes(byte[] configBytes) {
    SdkConfig sdkConfig;
    // The null branch clears the stored Base64 text, the parsed config and the raw bytes together,
    // so no cache is left holding old data.
    if (configBytes == null) {
      putPreference(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG, null);
      sdkConfig = null;
      this.sdkConfig = sdkConfig;
      sdkConfigBytes = null;
    } else {
      // Base64.DEFAULT inserts line breaks into long output, and getSdkConfigBytes decodes with
      // the same flag.
      String encodedConfigBytes = Base64.encodeToString(configBytes, Base64.DEFAULT);
      putPreference(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG, encodedConfigBytes);
      // Parsed right away so the cache and the log level match the new bytes.
      sdkConfig = GallevoUtil.parseSdkConfig(configBytes);

      this.sdkConfig = sdkConfig;
      sdkConfigBytes = configBytes;
    }

    // The log level is updated on every call, including the clearing one, which sets it to Info.
    logSdkConfigLevel(sdkConfig);
  }

  public final void logSdkConfigLevel(SdkConfig sdkConfig) {
    // Info applies when there is no config or the log settings have no save level.
    LogLevel logLevel = LogLevel.Info;
    if (sdkConfig != null) {
      SdkLogConfig sdkConfigSettings = GallevoUtil.getLogConfigOrDefault(this.sdkConfig);
      if (sdkConfigSettings.saveLevel != null) {
        logLevel = sdkConfigSettings.saveLevel;
      }
    }
    SdkLogger.setLogLevel(logLevel);
  }

  /**
   * Returns the cached array itself, so all callers share one instance of the bytes.
   */
  public synchronized byte[] getSdkConfigBytes() {
    if (sdkConfigBytes == null) {
      String encodedConfigBytes = getPreference(PreferenceKey.GALLEVO_BINARY_SDK_CONFIG);
      if (encodedConfigBytes == null) {
        return null;
      }
      sdkConfigBytes = Base64.decode(encodedConfigBytes, Base64.DEFAULT);
    }

    return sdkConfigBytes;
  }

  /**
   * Parses once and caches the result. If parsing yields null, the next call parses again.
   */
  public synchronized SdkConfig getSdkConfig() {
    if (sdkConfig == null) {
      byte[] sdkConfigBytes = getSdkConfigBytes();
      if (sdkConfigBytes == null) {
        return null;
      }
      sdkConfig = GallevoUtil.parseSdkConfig(sdkConfigBytes);

      // Parsing from storage also restores the log level the config asks for.
      logSdkConfigLevel(sdkConfig);
    }

    return sdkConfig;
  }

  public synchronized GallevoDriveDetectionMode getDriveDetectionMode() {
    GallevoConfiguration configuration = getConfiguration();
    // Null when no version-3 configuration is stored.
    return configuration == null ? null : configuration.getDriveDetectionMode();
  }

  /**
   * INSURANCE is resolved through the stored insurance period: Period1 gives AUTO_ON, and any
   * other period, including none, gives AUTO_OFF. Every other mode, and null, is returned
   * unchanged.
   */
  public synchronized GallevoDriveDetectionMode getEffectiveDriveDetectionMode() {
    GallevoDriveDetectionMode driveDetectionMode = getDriveDetectionMode();
    // Derive effective drive detection mode as follows
    if (driveDetectionMode == GallevoDriveDetectionMode.INSURANCE) {
      TripPeriod insurancePeriod = getInsurancePeriod();
      // set the driving detection mode based on the period
      driveDetectionMode = insurancePeriod == TripPeriod.Period1
          ? GallevoDriveDetectionMode.AUTO_ON
          : GallevoDriveDetectionMode.AUTO_OFF;
    }

    return driveDetectionMode;
  }

  /**
   * Not synchronized and depends on preferences already being set. It returns null for an absent
   * key and throws ClassCastException if the key holds a non-string value.
   */
  public final String getPreference(PreferenceKey key) {
    return preferences.getString(key.value, null);
  }

  /**
   * Each write is its own asynchronous apply: the in-memory map updates at once and the disk write
   * happens later. A null value removes the key.
   */
  public final void putPreference(PreferenceKey key, String value) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key.value, value);
    editor.apply();
  }

  /**
   * Touches only the cached fields, and stored values stay on disk. Fields set to null or -1 are
   * reloaded by their getters on the next call.
   */
  public static synchronized void reset() {
    INSTANCE.configVersion = -1;
    INSTANCE.lastSdkMetricTimestamp = -1;
    INSTANCE.driverId = null;
    INSTANCE.sdkConfig = null;
    INSTANCE.lastAuthenticationSuccessTimestamp = null;
    INSTANCE.debugTimestamp = null;
    // Set to -1 rather than null, so getFirstAuthenticationFailureTimestamp returns -1 without
    // reading storage until the setter runs again.
    INSTANCE.firstAuthenticationFailureTimestamp = -1L;
    INSTANCE.feedbackTimestamp = null;
    INSTANCE.appIntentService = null;
    INSTANCE.sessionId = null;
    INSTANCE.lastSavedDriverKey = null;
    INSTANCE.trackingId = null;
    INSTANCE.notificationProviderClass = null;
    INSTANCE.isSdkSetupInternally = null;
    INSTANCE.isSdkSetupExternally = null;
    INSTANCE.useDefaultAppIntentService = null;
    INSTANCE.useDefaultNotificationProvider = null;
    INSTANCE.lastUploadJobTimestamp = null;
    INSTANCE.partialTripExists = null;
    INSTANCE.lastPowerSaverModeStatus = null;
    INSTANCE.lastResetConnectionsTimestamp = null;
    INSTANCE.locationPermissionState = null;
    INSTANCE.settingsErrors = null;
    INSTANCE.settingsWarnings = null;
    INSTANCE.sdkConfigBytes = null;
    INSTANCE.insurancePeriod = null;
  }
}
