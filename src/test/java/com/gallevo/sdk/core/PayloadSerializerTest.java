/*
 * Serializes one SDK log with PayloadSerializer and gunzips the payload. It then decodes the
 * result with a small reader for BinarySerializer's format and compares that with the log's upload
 * map wrapped under "data_points". The reader uses a tag byte per value, zigzag varints for
 * integers, little-endian floats and chars, and varint counts for strings, lists and maps.
 * normalized() widens the expected numbers to the types the reader returns, so plain map equality
 * can be used.
 */
package com.gallevo.sdk.core;

import static org.junit.Assert.assertEquals;

import com.gallevo.sdk.data.SdkLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadSerializerTest {

  @Test
  public void dataPointsComeBackFromTheCompressedPayload() throws IOException {
    // Long texts of characters that take three UTF-8 bytes each: the binary form must still fit
    // the buffer that the serializer sizes from the text form.
    String text = new String(new char[128]).replace('\0', '記');
    SdkLog log = SdkLog.newSdkLog(4, text, text, text);

    byte[] payload = new PayloadSerializer().serialize(Arrays.asList(log));

    // The payload is gzip-compressed.
    GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(payload));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    // Copies chunks until read reports no more data.
    for (int n; (n = in.read(chunk)) > 0; ) {
      out.write(chunk, 0, n);
    }
    // The decoder reads multi-byte numbers and chars in little-endian order.
    Object decoded = read(ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
    Object expected = Collections.singletonMap("data_points",
        Collections.singletonList(log.asMapForUpload()));
    assertEquals(normalized(expected), decoded);
  }

  /** Integers come back as Long and floating point numbers as Double. */
  private static Object normalized(Object value) {
    if (value instanceof Map) {
      Map<Object, Object> map = new HashMap<>();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        map.put(normalized(entry.getKey()), normalized(entry.getValue()));
      }
      return map;
    } else if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object item : (List<?>) value) {
        list.add(normalized(item));
      }
      return list;
    } else if (value instanceof Float || value instanceof Double) {
      return ((Number) value).doubleValue();
    } else if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return value;
  }

  /**
   * Reads one tag byte, then the value that tag announces, and recurses into lists and maps.
   * Whatever follows the value is left for the next call.
   */
  private static Object read(ByteBuffer in) {
    byte tag = in.get();
    switch (tag) {
      case BinarySerializer.NULL:
        return null;
      case BinarySerializer.FALSE:
        return false;
      case BinarySerializer.TRUE:
        return true;
      case BinarySerializer.INTEGER:
        long zigzag = varint(in);
        // Zigzag decoding: for example 3 → (3>>>1) ^ -(3&1) = 1 ^ -1 = -2, and 2 → 1.
        return (zigzag >>> 1) ^ -(zigzag & 1);
      case BinarySerializer.FLOAT:
        // Floats are widened to double here, which matches normalized().
        return (double) in.getFloat();
      case BinarySerializer.DOUBLE:
        return in.getDouble();
      case BinarySerializer.STRING_UTF8:
        // For UTF-8 strings the varint is a byte count.
        byte[] bytes = new byte[(int) varint(in)];
        in.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
      case BinarySerializer.STRING_UTF16:
        // For UTF-16 strings the varint is a char count, and each char takes two bytes in the
        // buffer's little-endian order.
        char[] chars = new char[(int) varint(in)];
        for (int i = 0; i < chars.length; i++) {
          chars[i] = in.getChar();
        }
        return new String(chars);
      case BinarySerializer.CHAR:
        return (char) varint(in);
      case BinarySerializer.LIST:
        List<Object> list = new ArrayList<>();
        for (long n = varint(in); n > 0; n--) {
          list.add(read(in));
        }
        return list;
      case BinarySerializer.MAP:
        Map<Object, Object> map = new HashMap<>();
        for (long n = varint(in); n > 0; n--) {
          // Java evaluates arguments left to right, so the key is read before its value.
          map.put(read(in), read(in));
        }
        return map;
      default:
        // An unknown tag means the decoder cannot tell the value's length, so it stops.
        throw new IllegalStateException("tag " + tag);
    }
  }

  /**
   * Unsigned LEB128: 7 bits per byte, low group first, with the high bit meaning more bytes
   * follow. For example, 0xAC 0x02 gives 0x2C | (2 << 7) = 300.
   */
  private static long varint(ByteBuffer in) {
    long value = 0;
    for (int shift = 0; ; shift += 7) {
      byte b = in.get();
      value |= (long) (b & 0x7F) << shift;
      if ((b & 0x80) == 0) {
        return value;
      }
    }
  }
}
