// Stand-in for androidx.work.NetworkType (WorkManager): the network a work request may require.
package androidx.work;

/**
 * WorkManager's NOT_ROAMING, METERED and TEMPORARILY_UNMETERED are absent.
 */
public enum NetworkType {
  NOT_REQUIRED,
  CONNECTED,
  UNMETERED
}
