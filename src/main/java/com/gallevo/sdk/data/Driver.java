package com.gallevo.sdk.data;

import com.gallevo.sdk.core.DataPoint;

/**
 * The driver a data store belongs to: the application and the user id it was set up with.
 */
public class Driver extends DataPoint {

  public static final String LOG_TAG = "Driver";

  public String applicationId;
  public String userId;

  public Driver() {
  }

  public Driver(String applicationId, String userId, long timestamp) {
    this.applicationId = applicationId;
    this.userId = userId;
    this.timestamp = timestamp;
  }

  @Override
  public int uploadSizeBytes() {
    // Counts 8 plus the lengths of both ids, with null counting 0. Example: 5 and 12 characters
    // give 25.
    return 8 + (applicationId == null ? 0 : applicationId.length())
        + (userId == null ? 0 : userId.length());
  }
}
