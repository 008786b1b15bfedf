package com.gallevo.sdk.core;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, for tests that reach the SQS stand-in: android-all carries a few classes of
 * Android's old Apache HTTP client, which the sandbox would load in place of those of httpclient
 * 4.5, the AWS client's transport; so org.apache.http is left to the class path. One of its classes
 * is also named, because Robolectric tells its sandboxes apart by the classes (not the packages)
 * left out, and these tests need their own.
 */
public class StandInRunner extends RobolectricTestRunner {
  public StandInRunner(Class<?> testClass) throws InitializationError {
    super(testClass);
  }

  @Override
  protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
    // Starts from the default configuration, so only these two exclusions are added. The trailing
    // dot limits the match to org.apache.http and its subpackages.
    return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
        .doNotAcquirePackage("org.apache.http.")
        .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier")
        .build();
  }
}
