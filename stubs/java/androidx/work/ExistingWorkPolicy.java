// Stand-in for androidx.work.ExistingWorkPolicy (WorkManager): what enqueueing unique work does
// with pending or running work of the same name: REPLACE cancels it.
package androidx.work;

/**
 * Only REPLACE; WorkManager also has KEEP and APPEND.
 */
public enum ExistingWorkPolicy {
  REPLACE
}
