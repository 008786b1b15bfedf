/*
 * A future that is completed from outside by set. set returns true only for the call that actually
 * completes it.
 */
package com.gallevo.sdk.core;

import com.google.common.util.concurrent.AbstractFuture;

public final class SettableFuture<V> extends AbstractFuture<V> {
    public boolean set(V val) {
        boolean success = false;
        if (super.set(val)) {
            success = true;
        }
        return success;
    }
}
