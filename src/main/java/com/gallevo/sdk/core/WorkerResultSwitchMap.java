package com.gallevo.sdk.core;

import com.gallevo.sdk.services.GallevoWorker;

public final class WorkerResultSwitchMap {

  /**
   * Maps each WorkResult ordinal to a switch case number starting at 1; 0 means the value has no
   * case.
   */
  public static final int[] $SwitchMap$com$gallevo$sdk$services$GallevoWorker$WorkResult =
      new int[GallevoWorker.WorkResult.values().length];

  static {
    $SwitchMap$com$gallevo$sdk$services$GallevoWorker$WorkResult[GallevoWorker.WorkResult.SUCCESS.ordinal()] = 1;
    $SwitchMap$com$gallevo$sdk$services$GallevoWorker$WorkResult[GallevoWorker.WorkResult.FAILURE.ordinal()] = 2;
    $SwitchMap$com$gallevo$sdk$services$GallevoWorker$WorkResult[GallevoWorker.WorkResult.RETRY.ordinal()] = 3;
  }
}
