package com.gallevo.sdk;

/**
 * Receives the finished diagnostics report once collection completes.
 */
public interface ReportCallback {

  /**
   * Once Execution has completed this is the associated response type
   */
  void onComplete(DiagnosticsReport diagnosticsReport);
}
