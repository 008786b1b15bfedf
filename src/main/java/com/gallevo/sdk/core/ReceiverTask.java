/*
 * Wraps one broadcast delivery as a stoppable task: run passes the stored context and intent to
 * the receiver's dispatchReceive, and stop finishes the broadcast's pending result.
 */
package com.gallevo.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverTask implements StoppableTask {
  public final ReceiverService receiver;
  public final Context context;
  public final Intent intent;
  public final BroadcastReceiver.PendingResult result;

  public ReceiverTask(ReceiverService receiver,
               Context context,
               Intent intent,
               BroadcastReceiver.PendingResult pendingResult) {
    this.receiver = receiver;
    this.context = context;
    this.intent = intent;
    this.result = pendingResult;
  }

  @Override
  public void stop() {
    // Finishing is left to stop, not run; calling finish a second time on the same PendingResult
    // throws IllegalStateException.
    result.finish();
  }

  /**
   * Hands the received intent to the receiver.
   */
  @Override
  public void run() {
    receiver.dispatchReceive(context, intent);
  }
}
