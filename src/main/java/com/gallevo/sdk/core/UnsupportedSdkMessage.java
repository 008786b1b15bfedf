/*
 * Builds, once when the class loads, the message for an unsupported Android version, including the
 * running device's SDK_INT.
 */
package com.gallevo.sdk.core;

import android.os.Build;

public class UnsupportedSdkMessage  {
	public static final String UNSUPPORTED_SDK_MESSAGE = new StringBuilder()
					.append("Acme SDK does not support Android SDK version ")
					.append(Build.VERSION.SDK_INT)
					.append(". Only Android versions 21 (LOLLIPOP / 5.0) and above are supported.").toString();
}
