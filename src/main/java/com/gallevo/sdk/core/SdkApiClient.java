package com.gallevo.sdk.core;

/**
 * The auth proxy URL of the manifest meta-data "com.gallevo.sdk.proxy_url", read once.
 */
public final class SdkApiClient {
  /**
   * Null until something assigns it; one value shared process-wide.
   */
  public static String proxyUrl;
}
