// Stand-in for androidx.work.ListenableWorker (WorkManager): a worker that WorkManager creates by
// its (Context, WorkerParameters) constructor and starts on the main thread; it answers through
// the future that startWork returns.
package androidx.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Set;

public abstract class ListenableWorker {
  private final Context appContext;
  private final WorkerParameters workerParams;

  public ListenableWorker(Context appContext, WorkerParameters workerParams) {
    this.appContext = appContext;
    this.workerParams = workerParams;
  }

  public final Context getApplicationContext() {
    return appContext;
  }

  public final Set<String> getTags() {
    return workerParams.tags;
  }

  public final Data getInputData() {
    return workerParams.inputData;
  }

  public abstract ListenableFuture<Result> startWork();

  /** Called when the work is cancelled or replaced while it runs. */
  public void onStopped() {
  }

  /** How a run ended: success and failure finish the work, retry runs it again later. */
  public static final class Result {
    static final int SUCCESS = 0;
    static final int FAILURE = 1;
    static final int RETRY = 2;

    final int kind;

    private Result(int kind) {
      this.kind = kind;
    }

    /**
     * Results carry no output Data here, unlike WorkManager's success(Data) and failure(Data).
     */
    public static Result success() {
      return new Result(SUCCESS);
    }

    public static Result failure() {
      return new Result(FAILURE);
    }

    public static Result retry() {
      return new Result(RETRY);
    }
  }
}
