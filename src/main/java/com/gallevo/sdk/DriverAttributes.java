/*
 * Holds free-form driver attributes as string key/value pairs, plus a separate count field, and
 * converts them to and from JSON. toJson writes the count and the map under "attributes", and the
 * JSONObject constructor reads that same shape back, so a configuration can be stored and
 * restored. getAttributesJsonString emits only the flat map, for upload. The named setters store
 * truncated values under fixed keys, and getPriority maps the stored "Priority" string onto the
 * Priority enum.
 */
package com.gallevo.sdk;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import com.gallevo.sdk.core.SdkLogger;

/**
 * Attributes to configure for {@link GallevoConfiguration}
 *
 */
public class DriverAttributes {

  public HashMap<String, String> customAttributes = new HashMap<String, String>();

  /**
   * Stored and compared independently of the map's size; none of the setters here change it.
   */
  public int numCustomAttributes = 0;

  /**
   * Creates {@code DriverAttributes}
   */
  public DriverAttributes() {
  }

  public DriverAttributes(JSONObject jsonObject) throws JSONException {
    this.numCustomAttributes = jsonObject.getInt("numCustomAttributes");
    JSONObject attributesJSONObject = jsonObject.getJSONObject("attributes");
    // Keys already in the map are overwritten, and a missing "numCustomAttributes" or "attributes"
    // key makes the constructor throw JSONException.
    Iterator<String> attributesIterator = attributesJSONObject.keys();
    while (attributesIterator.hasNext()) {
      String key = attributesIterator.next();
      this.customAttributes.put(key, attributesJSONObject.getString(key));
    }
  }

  public final String truncateValue(String value) {
    final int MAX_CHARACTERS_LIMIT = 64;
    // Keeps at most the first 64 characters: a 70-character value becomes its first 64, while a
    // 10-character value is returned whole.
    return value.substring(0, Math.min(value.length(), MAX_CHARACTERS_LIMIT));
  }

  /**
   * Sets the driver alias, truncated to 64 characters.
   */
  public void setAlias(String alias) {
    customAttributes.put("Alias", truncateValue(alias));
  }

  /**
   * Sets the full name of the driver, truncated to 64 characters.
   */
  public void setFullName(String fullName) {
    customAttributes.put("FullName", truncateValue(fullName));
  }

  /**
   *  Get Group
   *
   * @return String
   */
  public String getGroup() {
    return customAttributes.get("Group");
  }

  /**
   *  Get Priority.
   *
   * @return {@link Priority}
   */
  public Priority getPriority() {
    String priorityString = customAttributes.get("Priority");
    if (priorityString == null) {
      return Priority.LEVEL_DEFAULT;
    }
    // A stored value that is not an integer string makes Integer.valueOf throw
    // NumberFormatException; any integer other than 1 maps to LEVEL_DEFAULT.
    int priorityInt = Integer.valueOf(priorityString);
    switch (priorityInt) {
      case 0:
        return Priority.LEVEL_DEFAULT;
      case 1:
        return Priority.LEVEL_1;
      default:
        return Priority.LEVEL_DEFAULT;
    }
  }

  /**
   * Get attributes json string for data upload request
   *
   * @return json string of attributes
   */
  public String getAttributesJsonString() {
    try {
      JSONObject jsonObject = new JSONObject();
      for (String key : customAttributes.keySet()) {
        jsonObject.put(key, customAttributes.get(key));
      }
      return jsonObject.toString();
    }
    catch (JSONException e) {
      SdkLogger
          .debug("GallevoDriverAttributes", "getJsonForUpload",
              "GallevoDriverAttributes.getAttributesJsonString() error: %s", e.getMessage());
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DriverAttributes)) {
      return false;
    }
    DriverAttributes attributes = (DriverAttributes) o;
    if (customAttributes.equals(attributes.customAttributes)
        && numCustomAttributes == attributes.numCustomAttributes) {
      return true;
    }
    return false;
  }

  public JSONObject toJson() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("numCustomAttributes", numCustomAttributes);
      JSONObject attributesJSONObject = new JSONObject();
      for (String key : customAttributes.keySet()) {
        attributesJSONObject.put(key, customAttributes.get(key));
      }
      jsonObject.put("attributes", attributesJSONObject);
    } catch (JSONException e) {
      SdkLogger.debug("GallevoDriverAttributes", "toJson",
          "GallevoDriverAttributes.toJson() error: %s", e.getMessage());
      return null;
    }
    return jsonObject;
  }

  @Override
  public int hashCode() {
    // Combines the same two fields that equals compares, so equal instances share a hash.
    return numCustomAttributes ^ customAttributes.hashCode();
  }

  public enum Priority {
    LEVEL_DEFAULT(0), LEVEL_1(1);

    public int level;
    Priority(int level) {
      this.level = level;
    }

    @Override
    public String toString() {
      // Renders the level number, so LEVEL_1 prints as "1", the string form getPriority parses
      // back.
      return Integer.toString(this.level);
    }
  }
}
