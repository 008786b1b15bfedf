package com.gallevo.sdk.core;

import com.gallevo.sdk.data.PhoneScreenTap;

public class TouchTapTask implements Runnable {
    public final PhoneScreenTapListener service;
    public final PhoneScreenTap tap;

    public TouchTapTask(PhoneScreenTapListener phoneScreenTapListener, PhoneScreenTap phoneScreenTap) {
        this.service = phoneScreenTapListener;
        this.tap = phoneScreenTap;
    }

    /**
     * Drops the tap when there is no SDK instance or data store. Otherwise the tap is stored
     * first, then broadcast as com.gallevo.sdk.PhoneTap.
     */
    @Override
    public void run() {
        GallevoImpl instance = GallevoImpl.getInstance(PhoneScreenTapListener.getContext(this.service));
        if (instance != null) {
            DataStore dataStore = instance.getDataStore();
            if (dataStore != null) {
                dataStore.insert(this.tap);
                dataStore.broadcast(this.tap, "com.gallevo.sdk.PhoneTap");
            }
        }
    }
}
