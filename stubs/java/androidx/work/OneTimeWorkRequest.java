// Stand-in for androidx.work.OneTimeWorkRequest (WorkManager): one run of a worker class, with its
// tags (the worker's class name among them, as in WorkManager), constraints, initial delay and
// input.
package androidx.work;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * No id here, whereas WorkManager gives each request a UUID through getId().
 */
public final class OneTimeWorkRequest {
  final Class<? extends ListenableWorker> workerClass;
  final Set<String> tags;
  final Constraints constraints;
  final long initialDelayMillis;
  final Data inputData;

  private OneTimeWorkRequest(Builder builder) {
    this.workerClass = builder.workerClass;
    this.tags = Collections.unmodifiableSet(new LinkedHashSet<>(builder.tags));
    this.constraints = builder.constraints;
    this.initialDelayMillis = builder.initialDelayMillis;
    this.inputData = builder.inputData;
  }

  public static final class Builder {
    private final Class<? extends ListenableWorker> workerClass;
    private final Set<String> tags = new LinkedHashSet<>();
    private Constraints constraints = new Constraints.Builder().build();
    private long initialDelayMillis;
    private Data inputData = Data.EMPTY;

    public Builder(Class<? extends ListenableWorker> workerClass) {
      this.workerClass = workerClass;
      tags.add(workerClass.getName());
    }

    public Builder addTag(String tag) {
      tags.add(tag);
      return this;
    }

    public Builder setConstraints(Constraints constraints) {
      this.constraints = constraints;
      return this;
    }

    public Builder setInitialDelay(long duration, TimeUnit timeUnit) {
      this.initialDelayMillis = timeUnit.toMillis(duration);
      return this;
    }

    public Builder setInputData(Data inputData) {
      this.inputData = inputData;
      return this;
    }

    public OneTimeWorkRequest build() {
      return new OneTimeWorkRequest(this);
    }
  }
}
