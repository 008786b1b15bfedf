package com.gallevo.sdk.data;

/**
 * A location fix from the high-frequency location updates; stored apart from the regular fixes.
 */
public class HighFreqGps extends GPS {

  public static final String LOG_TAG = "HighFreqGps";

  public HighFreqGps() {
  }

  public HighFreqGps(GPS that) {
    super(that);
  }

  /**
   * Wraps an existing fix instead of setting fields one by one.
   */
  public static class Builder {
    public final GPS source;

    public Builder(GPS source) {
      this.source = source;
    }

    /**
     * Each call copies the source's GPS fields at that moment; later changes to source do not
     * reach the result.
     */
    public HighFreqGps build() {
      return new HighFreqGps(source);
    }
  }
}
