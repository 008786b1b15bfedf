package com.gallevo.sdk.core;

/**
 * Simple extension of Runnable that has a way to stop itself.
 */
public interface StoppableTask extends Runnable {

    /**
     * Asks the task to stop its work.
     */
    void stop();

}
