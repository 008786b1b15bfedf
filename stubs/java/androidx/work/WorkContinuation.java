// Stand-in for androidx.work.WorkContinuation (WorkManager): unique work begun with
// WorkManager.beginUniqueWork, which enqueue() hands to WorkManager.
package androidx.work;

public final class WorkContinuation {
  private final WorkManager workManager;
  private final String uniqueWorkName;
  private final ExistingWorkPolicy policy;
  private final OneTimeWorkRequest request;

  WorkContinuation(WorkManager workManager, String uniqueWorkName, ExistingWorkPolicy policy,
      OneTimeWorkRequest request) {
    this.workManager = workManager;
    this.uniqueWorkName = uniqueWorkName;
    this.policy = policy;
    this.request = request;
  }

  public Operation enqueue() {
    return workManager.enqueueUnique(uniqueWorkName, policy, request);
  }
}
