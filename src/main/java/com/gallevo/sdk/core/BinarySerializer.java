package com.gallevo.sdk.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Writes a value tree (Map, List, String, Boolean, Character, the boxed numbers and null) as tagged
 * binary: one tag byte per value, then its body. Counts, lengths and integers are varints
 * (integers zigzag-encoded); floats and doubles use the buffer's byte order. A string takes UTF-8
 * or UTF-16, whichever is shorter, so that no value takes more than two bytes per character of its
 * text form plus a few bytes for tag and length (PayloadSerializer sizes its buffer that way).
 */
public final class BinarySerializer {
  public static final byte NULL = 0;
  public static final byte FALSE = 1;
  public static final byte TRUE = 2;
  public static final byte INTEGER = 3;
  public static final byte FLOAT = 4;
  public static final byte DOUBLE = 5;
  public static final byte STRING_UTF8 = 6;
  public static final byte STRING_UTF16 = 7;
  public static final byte CHAR = 8;
  public static final byte LIST = 9;
  public static final byte MAP = 10;

  /**
   * Throws BufferOverflowException when the buffer is too small, and IllegalArgumentException for
   * a value of another type.
   */
  public void write(ByteBuffer buffer, Object value) {
    if (value == null) {
      buffer.put(NULL);
    } else if (value instanceof Boolean) {
      buffer.put((Boolean) value ? TRUE : FALSE);
    } else if (value instanceof Long || value instanceof Integer || value instanceof Short
        || value instanceof Byte) {
      buffer.put(INTEGER);
      long number = ((Number) value).longValue();
      // Zigzag maps 0, -1, 1, -2, -3 to 0, 1, 2, 3, 5, so small numbers of either sign stay one
      // byte.
      writeVarint(buffer, (number << 1) ^ (number >> 63));
    } else if (value instanceof Float) {
      buffer.put(FLOAT);
      buffer.putFloat((Float) value);
    } else if (value instanceof Double) {
      double number = (Double) value;
      // A double that a float holds exactly takes the 4-byte form.
      if ((float) number == number) {
        buffer.put(FLOAT);
        buffer.putFloat((float) number);
      } else {
        buffer.put(DOUBLE);
        buffer.putDouble(number);
      }
    } else if (value instanceof String) {
      writeString(buffer, (String) value);
    } else if (value instanceof Character) {
      buffer.put(CHAR);
      // The UTF-16 code unit as an unsigned varint, without zigzag.
      writeVarint(buffer, (Character) value);
    } else if (value instanceof List) {
      List<?> list = (List<?>) value;
      buffer.put(LIST);
      writeVarint(buffer, list.size());
      for (Object item : list) {
        write(buffer, item);
      }
    } else if (value instanceof Map) {
      Map<?, ?> map = (Map<?, ?>) value;
      buffer.put(MAP);
      writeVarint(buffer, map.size());
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        write(buffer, entry.getKey());
        write(buffer, entry.getValue());
      }
    } else {
      throw new IllegalArgumentException("Cannot serialize " + value.getClass().getName());
    }
  }

  private static void writeString(ByteBuffer buffer, String value) {
    byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
    // "€" is three UTF-8 bytes, more than two per char, so it goes out as UTF-16; the UTF-16
    // length is a char count, not bytes.
    if (utf8.length <= 2 * value.length()) {
      buffer.put(STRING_UTF8);
      writeVarint(buffer, utf8.length);
      buffer.put(utf8);
    } else {
      buffer.put(STRING_UTF16);
      writeVarint(buffer, value.length());
      for (int i = 0; i < value.length(); i++) {
        buffer.putChar(value.charAt(i));
      }
    }
  }

  private static void writeVarint(ByteBuffer buffer, long value) {
    // Seven bits per byte, lowest first, top bit set while more follow: 300 becomes 0xAC 0x02. The
    // unsigned shift makes negative values end after ten bytes.
    while ((value & ~0x7FL) != 0) {
      buffer.put((byte) ((value & 0x7F) | 0x80));
      value >>>= 7;
    }
    buffer.put((byte) value);
  }
}
