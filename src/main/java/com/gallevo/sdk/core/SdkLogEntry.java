/*
 * Holds one SDK log record and converts it to and from a JSON object under fixed keys. The message
 * constructor shortens the strings and stamps the process id and time, and the JSON constructor
 * restores all five fields. json stays null until buildJson succeeds.
 */
package com.gallevo.sdk.core;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkLogEntry {
  public final String componentClass;
  public final String componentMethod;
  public final String message;
  public final int processId;
  public final long timestamp;
  public String json;

  public SdkLogEntry(String message, String componentClass, String componentMethod) {
    // Class and method names keep at most 64 characters and the message at most 128 before
    // trimming, so a 200-character message keeps its first 128 minus leading or trailing
    // whitespace; null arguments throw NullPointerException.
    this.componentClass = componentClass.substring(
        0, Math.min(componentClass.length(), 64));
    this.componentMethod = componentMethod.substring(
        0, Math.min(componentMethod.length(), 64));
    this.message =
        message.substring(0, Math.min(message.length(), 128)).trim();
    this.processId = android.os.Process.myPid();
    this.timestamp = Clock.now();
  }

  public SdkLogEntry(JSONObject json) throws JSONException {
    componentClass = json.getString(LogKey.COMPONENT_CLASS.key);
    componentMethod = json.getString(LogKey.COMPONENT_METHOD.key);
    message = json.getString(LogKey.MESSAGE.key);
    processId = json.getInt(LogKey.PROCESS_ID.key);
    timestamp = json.getLong(LogKey.TIMESTAMP.key);
  }

  public static SdkLogEntry fromJson(String json) throws JSONException {
    SdkLogEntry entry = null;
    // An empty string gives null instead of a JSONException.
    if (json.length() > 0) {
      entry = new SdkLogEntry(new JSONObject(json));
    }

    return entry;
  }

  public final void buildJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put(LogKey.TIMESTAMP.key, timestamp);
      jsonObject.put(LogKey.COMPONENT_CLASS.key, componentClass);
      jsonObject.put(LogKey.COMPONENT_METHOD.key, componentMethod);
      jsonObject.put(LogKey.PROCESS_ID.key, processId);
      jsonObject.put(LogKey.MESSAGE.key, message);
    } catch (JSONException e) {
      SdkLogger.debug("SdkLogEntry", "getJson", "Exception occurred when trying to convert SdkLog " +
          "to JSON: " + e);
      ExceptionLogger.report(e);
      // On failure json keeps whatever value it had, which is null unless an earlier call
      // succeeded.
      jsonObject = null;
    }
    if (jsonObject != null) {
      // Any newline characters become spaces, so each record's JSON is one line.
      json = jsonObject.toString().replace('\n', ' ');
    }
  }

  private enum LogKey {
    COMPONENT_CLASS("component_class"),
    COMPONENT_METHOD("component_method"),
    TIMESTAMP("timestamp"),
    MESSAGE("message"),
    PROCESS_ID("process_id");

    public final String key;

    LogKey(String key) {
      this.key = key;
    }
  }
}
