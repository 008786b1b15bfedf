// Stand-in for Google Play services' com.google.android.gms.tasks.Task: the stand-in services
// answer at once, so a Task here has already succeeded and calls its success listeners at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
  private final TResult result;

  public Task(TResult result) {
    this.result = result;
  }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    // Runs here, not posted to the main thread.
    listener.onSuccess(result);
    return this;
  }

  /** The task has already succeeded, so its failure listeners are never called. */
  public Task<TResult> addOnFailureListener(OnFailureListener listener) {
    return this;
  }
}
