// Stand-in for androidx.work.Operation (WorkManager): what enqueue and cancel return. The
// stand-in carries them out at once, so there is nothing to wait for.
package androidx.work;

/**
 * Unlike WorkManager's Operation, this has no getResult or getState.
 */
public interface Operation {
}
