/*
 * Small static helpers for building strings, appending an exception's message to a builder, and
 * writing a Thrift boolean field value.
 */
package com.gallevo.sdk.core;

import com.microsoft.thrifty.protocol.Protocol;

import java.io.IOException;

import org.json.JSONException;

public class MessageUtil {

    public static StringBuilder newStringBuilder(String value) {
        return new StringBuilder().append(value);
    }

    public static String concat(String s1, String s2) {
        return s1 + s2;
    }

    /**
     * Appends to the given builder, changing it, and returns the combined text.
     */
    public static String appendMessage(JSONException exception, StringBuilder stringBuilder) {
        stringBuilder.append(exception.getMessage());
        return stringBuilder.toString();
    }

    public static String appendMessage(IOException exception, StringBuilder stringBuilder) {
        stringBuilder.append(exception.getMessage());
        return stringBuilder.toString();
    }

    /**
     * Writes the value and also closes the field, so callers open it with writeFieldBegin and do
     * not call writeFieldEnd again. The Boolean is unboxed, so a null value throws.
     */
    public static void writeBoolean(Boolean value, Protocol  protocol) throws IOException {
        protocol.writeBool(value);
        protocol.writeFieldEnd();
    }
}
