// Stand-in for androidx.work.WorkerParameters (WorkManager): what a worker is created with. Only
// the stand-in WorkManager builds it.
package androidx.work;

import java.util.Set;

public final class WorkerParameters {
  final Data inputData;
  final Set<String> tags;

  WorkerParameters(Data inputData, Set<String> tags) {
    this.inputData = inputData;
    this.tags = tags;
  }
}
