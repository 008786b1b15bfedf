/*
 * Saves each motion reading to the DataStore, then broadcasts it under the Motion action that
 * EventDetectorManager.onReceive passes to its detectors. Each call must run on the executor
 * thread.
 */
package com.gallevo.sdk.core;

import com.gallevo.sdk.data.Motion;

public class MotionDataListener implements MotionManager.MotionListener {
    public final DataStore store;
    public MotionDataListener(DataStore store) {
        this.store = store;
    }

    @Override
    public void onMotion(Motion reading){
        GallevoUtil.assertOnExecutorThread();
        final DataStore store = this.store;
        store.save(reading);
        store.broadcast(reading, "com.gallevo.sdk.Motion");
    }
}
