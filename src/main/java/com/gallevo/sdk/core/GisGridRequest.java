/*
 * Builds the request for a railway transit-detection lookup over one grid cell. getPath fills the
 * URL's bbox with the cell's corners taken from BaseGrid's gridLong and gridLat, getUrl returns
 * the key "gis", no extra headers are supplied, and the default body is an empty JSON object.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.GPS;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.Headers;

public class GisGridRequest extends BaseGrid {
  public final String urlFormat;
  /**
   * Cell width in grid units, added to both the longitude and latitude of the lower corner.
   */
  public final int gridSize = 1;

  public GisGridRequest(GPS gps) {
    super(gps);
    this.urlFormat = "https://api.example/v4/transit_detection?node_type=railway&bbox=%d,%d,%d,%d&response_type=cartesian";
  }

  public GisGridRequest(long lat, long lng, long now, byte blob[]) {
    super(lat, lng, now, blob);
    urlFormat = "https://api.example/v4/transit_detection?node_type=railway&bbox=%d,%d,%d,%d&response_type=cartesian";
  }

  @Override
  public String getPath() {
    // Locale.US keeps the numbers in plain ASCII digits whatever the device locale.
    Locale locale = Locale.US;
    String format = urlFormat;
    Object args[] = new Object[4];
    // The bbox is ordered min longitude, min latitude, max longitude, max latitude; for gridLong
    // 12 and gridLat 45 it reads bbox=12,45,13,46.
    args[0] = Long.valueOf(gridLong);
    args[1] = Long.valueOf(gridLat);
    args[2] = Long.valueOf(gridLong + (long)gridSize);
    args[3] = Long.valueOf(gridLat + (long)gridSize);
    String path = String.format(locale, format, Arrays.copyOf(args, args.length));
    return path;
  }

  @Override
  public Headers getRequestHeaders() {
    return null;
  }

  @Override
  public String toString() {
    StringBuilder stringbuilder = new StringBuilder();
    stringbuilder.append("GisGrid{");
    stringbuilder.append("gridLat=");
    stringbuilder.append(gridLat);
    stringbuilder.append(", gridLong=");
    stringbuilder.append(gridLong);
    stringbuilder.append('}');
    return stringbuilder.toString();
  }

  @Override
  public byte[] getDefaultBlob()
  {
      // The two UTF-8 bytes of "{}".
      return Companion.getEmptyBody();
  }

  @Override
  public String getUrl() {
    return "gis";
  }

  /**
   * Holds getEmptyBody; the private constructor leaves the static Companion field as its only
   * instance.
   */
  public static final class Companion
  {

    public final byte[] getEmptyBody()
    {
      Charset charset = StandardCharsets.UTF_8;
      byte body[] = "{}".getBytes(charset);
      return body;
    }

    private Companion()
    {

    }
  }

  public static final Companion Companion = new Companion();

}
