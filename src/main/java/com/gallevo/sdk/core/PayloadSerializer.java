/*
 * Turns data points into a gzip-compressed binary upload. Each point's upload map goes into a list
 * under "data_points", Serializers.BINARY writes that map into a little-endian buffer, and the
 * written bytes are copied out and compressed.
 */
package com.gallevo.sdk.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class PayloadSerializer {

  /**
   * Closing the gzip stream writes its trailer, so it must come before toByteArray; an IOException
   * yields null, which serialize returns as is.
   */
  public final byte[] compress(byte[] data) {
    ByteArrayOutputStream baos;
    GZIPOutputStream gzos;
    try {
      baos = new ByteArrayOutputStream();
      gzos = new GZIPOutputStream(baos);
      gzos.write(data);
      gzos.close();
      baos.close();
      return baos.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  public <T extends DataPoint> byte[] serialize(List<T> dataPoints) {
    List<Map<String, Object>> dataPointsList = new ArrayList<>();

    for (T dataPoint : dataPoints) {
      dataPointsList.add(dataPoint.asMapForUpload());
    }

    Map<String, Object> payload = new HashMap<>();
    payload.put("data_points", dataPointsList);

    // Capacity is estimated from the map's text: a toString of 100 characters gives 236 bytes.
    ByteBuffer byteBuffer = ByteBuffer.allocate(
      payload.toString().length() * 2 + 36
    ).order(ByteOrder.LITTLE_ENDIAN);

    Serializers.BINARY.get().write(byteBuffer, payload);
    ((Buffer) byteBuffer).flip();

    byte[] serializedArray = new byte[byteBuffer.limit()];
    byteBuffer.get(serializedArray);

    return compress(serializedArray);
  }

}
