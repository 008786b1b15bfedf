// Stand-in for androidx.work.WorkContinuation (WorkManager): unique work begun with
// WorkManager.beginUniqueWork, which enqueue() hands to WorkManager.
package androidx.work;

/**
 * No then(); one request per continuation.
 */
public final class WorkContinuation {
  private final WorkManager workManager;
  private final String uniqueWorkName;
  private final OneTimeWorkRequest request;

  WorkContinuation(WorkManager workManager, String uniqueWorkName, OneTimeWorkRequest request) {
    this.workManager = workManager;
    this.uniqueWorkName = uniqueWorkName;
    this.request = request;
  }

  public Operation enqueue() {
    return workManager.enqueueUnique(uniqueWorkName, request);
  }
}
