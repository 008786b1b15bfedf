package com.gallevo.sdk.core;

/**
 * A future that is completed by calling set. Only the first set succeeds; later calls return false
 * and leave the value unchanged.
 */
public final class SettableFuture<V> extends BaseFuture<V> {
    public boolean set(V val) {
        boolean success = false;
        // A null value is stored as a sentinel. This way a completed-with-null future is
        // distinguishable from an unset one in the CAS.
        Object value = val == null ? BaseFuture.NULL : val;
        if (BaseFuture.ATOMIC_HELPER.casValue(this, null, value)) {
            success = true;
            BaseFuture.complete(this);
        }
        return success;
    }
}
