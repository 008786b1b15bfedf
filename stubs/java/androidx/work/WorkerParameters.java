// Stand-in for androidx.work.WorkerParameters (WorkManager): what a worker is created with. Only
// the stand-in WorkManager builds it.
package androidx.work;

import java.util.Set;
import java.util.UUID;

public final class WorkerParameters {
  final UUID id;
  final Data inputData;
  final Set<String> tags;
  final int runAttemptCount;

  WorkerParameters(UUID id, Data inputData, Set<String> tags, int runAttemptCount) {
    this.id = id;
    this.inputData = inputData;
    this.tags = tags;
    this.runAttemptCount = runAttemptCount;
  }
}
