// Stand-in for androidx.work.WorkManager: it really runs the enqueued workers. Each work waits its
// initial delay on the main looper (under Robolectric, idling the main looper runs it), then its
// worker class is created by its (Context, WorkerParameters) constructor and startWork is called
// on the main thread. A Result.retry() runs it again after an exponential backoff (30 s, doubled
// per attempt, at most 5 h). Unique work replaces the work of its name; cancelling stops
// a running worker (onStopped) and drops its result. Constraints are not waited for.
// The library initializes itself when the app starts; the stand-in binds itself to the running
// app when first asked for (a new app, as in each Robolectric test, drops the work of the last).
package androidx.work;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public final class WorkManager {
  private static final String TAG = "WorkManager";
  private static final long INITIAL_BACKOFF_MILLIS = 30_000L;
  private static final long MAX_BACKOFF_MILLIS = 5 * 60 * 60 * 1000L;
  private static final Operation DONE = new Operation() {
  };
  private static final WorkManager INSTANCE = new WorkManager();

  /** A pending or running work. */
  private static final class Work {
    final OneTimeWorkRequest request;
    final String uniqueName;
    final int runAttemptCount;
    final Runnable start;
    ListenableWorker worker;
    boolean cancelled;

    Work(OneTimeWorkRequest request, String uniqueName, int runAttemptCount, WorkManager manager) {
      this.request = request;
      this.uniqueName = uniqueName;
      this.runAttemptCount = runAttemptCount;
      this.start = () -> manager.start(this);
    }
  }

  private final List<Work> works = new ArrayList<>();
  private Context context;
  private Handler mainHandler;

  private WorkManager() {
  }

  public static WorkManager getInstance() {
    Application app = ActivityThread.currentApplication();
    if (app == null) {
      throw new IllegalStateException("WorkManager is not initialized properly.");
    }
    List<Work> dropped = new ArrayList<>();
    synchronized (INSTANCE) {
      if (INSTANCE.context != app) {
        dropped.addAll(INSTANCE.works);
        INSTANCE.works.clear();
        INSTANCE.context = app;
        INSTANCE.mainHandler = new Handler(Looper.getMainLooper());
      }
    }
    INSTANCE.cancel(dropped);
    return INSTANCE;
  }

  /** REPLACE is the only policy (the one the SDK uses). */
  public WorkContinuation beginUniqueWork(String uniqueWorkName, ExistingWorkPolicy policy,
      OneTimeWorkRequest work) {
    // The policy is ignored and every call replaces, whereas WorkManager keeps existing work under
    // KEEP.
    return new WorkContinuation(this, uniqueWorkName, work);
  }

  public Operation cancelAllWorkByTag(String tag) {
    List<Work> cancelled = new ArrayList<>();
    synchronized (this) {
      for (Work work : works) {
        if (work.request.tags.contains(tag)) {
          cancelled.add(work);
        }
      }
      works.removeAll(cancelled);
    }
    cancel(cancelled);
    return DONE;
  }

  Operation enqueueUnique(String uniqueWorkName, OneTimeWorkRequest request) {
    List<Work> replaced = new ArrayList<>();
    synchronized (this) {
      for (Work work : works) {
        if (uniqueWorkName.equals(work.uniqueName)) {
          replaced.add(work);
        }
      }
      works.removeAll(replaced);
      schedule(new Work(request, uniqueWorkName, 0, this), request.initialDelayMillis);
    }
    cancel(replaced);
    return DONE;
  }

  private synchronized void schedule(Work work, long delayMillis) {
    works.add(work);
    mainHandler.postDelayed(work.start, delayMillis);
  }

  private void cancel(List<Work> cancelled) {
    for (Work work : cancelled) {
      ListenableWorker worker;
      synchronized (this) {
        work.cancelled = true;
        mainHandler.removeCallbacks(work.start);
        worker = work.worker;
      }
      if (worker != null) {
        worker.onStopped();
      }
    }
  }

  private void start(Work work) {
    OneTimeWorkRequest request = work.request;
    ListenableWorker worker;
    try {
      worker = request.workerClass.getConstructor(Context.class, WorkerParameters.class)
          .newInstance(context, new WorkerParameters(request.inputData, request.tags));
    } catch (ReflectiveOperationException e) {
      Log.e(TAG, "Could not create worker " + request.workerClass.getName(), e);
      finish(work, ListenableWorker.Result.failure());
      return;
    }
    synchronized (this) {
      if (work.cancelled) {
        return;
      }
      work.worker = worker;
    }
    ListenableFuture<ListenableWorker.Result> future = worker.startWork();
    future.addListener(() -> {
      ListenableWorker.Result result;
      try {
        result = future.get();
      } catch (Exception e) {
        Log.e(TAG, "Work " + request.tags + " failed", e);
        result = ListenableWorker.Result.failure();
      }
      finish(work, result);
    }, mainHandler::post);
  }

  private synchronized void finish(Work work, ListenableWorker.Result result) {
    if (work.cancelled || !works.remove(work)) {
      return;
    }
    if (result.kind == ListenableWorker.Result.RETRY) {
      long backoff = Math.min(MAX_BACKOFF_MILLIS,
          INITIAL_BACKOFF_MILLIS << Math.min(work.runAttemptCount, 20));
      schedule(new Work(work.request, work.uniqueName, work.runAttemptCount + 1, this), backoff);
    }
  }
}
