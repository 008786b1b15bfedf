/*
 * Maps each GallevoWorker.TaskOutcome ordinal to a case number, 1 for SUCCESS, 2 for FAILURE and 3
 * for RETRY, so a switch can branch on outcomes; any other constant stays 0.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.services.GallevoWorker;

public final class WorkerResultSwitchMap {

  public static final int[] $SwitchMap$com$gallevo$sdk$services$GallevoWorker$WorkResult =
      new int[GallevoWorker.TaskOutcome.values().length];

  static {
    $SwitchMap$com$gallevo$sdk$services$GallevoWorker$WorkResult[GallevoWorker.TaskOutcome.SUCCESS.ordinal()] = 1;
    $SwitchMap$com$gallevo$sdk$services$GallevoWorker$WorkResult[GallevoWorker.TaskOutcome.FAILURE.ordinal()] = 2;
    $SwitchMap$com$gallevo$sdk$services$GallevoWorker$WorkResult[GallevoWorker.TaskOutcome.RETRY.ordinal()] = 3;
  }
}
