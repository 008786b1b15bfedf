package com.gallevo.sdk.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Small helper class allows us to set names for Threads spawned by ThreadPool Executors.
 */
public class NamedThreadFactory implements ThreadFactory {
    public final AtomicInteger threadNumber = new AtomicInteger(1);
    public final String prefix;

    public NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Thread names run prefix-1, prefix-2, and so on; the atomic counter keeps the numbers unique
     * across concurrent callers.
     */
    public Thread newThread(Runnable r) {
        return new Thread(r, this.prefix + "-" + this.threadNumber.getAndIncrement());
    }
}
