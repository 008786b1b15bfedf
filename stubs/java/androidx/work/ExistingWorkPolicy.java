// Stand-in for androidx.work.ExistingWorkPolicy (WorkManager): what enqueueing unique work does
// with pending or running work of the same name: REPLACE cancels it, KEEP keeps it and drops the
// new request.
package androidx.work;

public enum ExistingWorkPolicy {
  REPLACE,
  KEEP
}
