package com.gallevo.sdk.core;

import android.content.Context;
import android.provider.Settings;

import com.gallevo.sdk.data.Event;
import com.gallevo.sdk.data.GPS;
import com.gallevo.sdk.data.Motion;
import com.gallevo.sdk.data.PhoneScreenTap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns screen taps made while the vehicle moves into PhoneTap events. Taps at most 10 s apart
 * form one episode; an episode is recorded when the next tap comes later than that, or at the
 * trip's timeout check.
 */
public class PhoneScreenTapDetector extends TripDataHandler {
  private static final String TAG = "PhoneScreenTapDetector";
  private static final String DETECTOR_ID = "sdk_phone_tap_v1";
  // 5 mph: slower than this the vehicle does not count as moving.
  private static final double MIN_SPEED_MPS = 2.2352;
  /**
   * Used twice: a tap must be within 10 s of the last fix, and within 10 s of the previous tap to
   * join its episode.
   */
  private static final long MAX_GAP_MILLIS = 10000L;

  private GPS lastGps;
  private long episodeStart = -1L;
  private long episodeEnd = -1L;
  private int numTaps;

  public PhoneScreenTapDetector(DataStore dataStore, long tripStartTimestamp, boolean prod) {
    super(dataStore, tripStartTimestamp, prod);
  }

  /**
   * Taps can only be seen where the app may draw over other apps.
   */
  public static boolean isSupportedOnDevice(Context context) {
    return Settings.canDrawOverlays(context);
  }

  public static boolean hasPhoneTapEvent(EventDetectionSdkConfig config) {
    for (EnabledEventDetector detector : GallevoUtil.getEventsToUpload(config)) {
      if (detector.eventType == DrivingEvent.PhoneTap) {
        return true;
      }
    }
    return false;
  }

  public void onTap(PhoneScreenTap tap) {
    GPS gps = lastGps;
    // A tap is ignored without a fix, below 5 mph, or more than 10 s before or after the last fix.
    if (gps == null || gps.estimatedSpeed < MIN_SPEED_MPS
        || Math.abs(tap.timestamp - gps.timestamp) > MAX_GAP_MILLIS) {
      return;
    }
    // Taps at 0 s, 8 s and 25 s give two episodes: the 17 s gap records the first before the third
    // tap opens a new one.
    if (episodeStart != -1L && tap.timestamp - episodeEnd > MAX_GAP_MILLIS) {
      recordEpisode();
    }
    if (episodeStart == -1L) {
      episodeStart = tap.timestamp;
    }
    episodeEnd = tap.timestamp;
    numTaps++;
  }

  @Override
  public void processGps(GPS gps) {
    lastGps = gps;
  }

  @Override
  public void processMotion(Motion motion) {
  }

  @Override
  public void checkTimeout(long driveEndTimestamp) {
    // Only an open episode is recorded; recording also resets the episode state.
    if (episodeStart != -1L) {
      recordEpisode();
    }
  }

  private void recordEpisode() {
    JSONObject data = new JSONObject();
    try {
      data.put("num_taps", numTaps);
    } catch (JSONException e) {
      SdkLogger.debug(TAG, "recordEpisode", e.toString());
    }
    // lastGps is not null here, since an episode opens only after a fix passed the check in onTap;
    // that fix is both start and end location.
    recordEvent(new Event(DrivingEvent.PhoneTap, DETECTOR_ID, episodeStart, episodeEnd, prod, 0,
        data.toString(), lastGps.latitude, lastGps.longitude, lastGps.latitude, lastGps.longitude));
    episodeStart = -1L;
    episodeEnd = -1L;
    numTaps = 0;
  }
}
