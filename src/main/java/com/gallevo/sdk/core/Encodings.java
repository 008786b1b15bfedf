/*
 * Holds one shared UTF-8 Charset so callers need not look it up.
 */
package com.gallevo.sdk.core;

import java.nio.charset.Charset;

public final class Encodings {

  public static final Charset UTF_8 = Charset.forName("UTF-8");
}
