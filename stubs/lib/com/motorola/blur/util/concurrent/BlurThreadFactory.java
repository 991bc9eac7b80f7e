/*
 * Stand-in for the maker's concurrency utility library: only what this app calls.
 */
package com.motorola.blur.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes named threads ("name-1", "name-2", ...) that run at the given priority: an Android
 * process priority (android.os.Process.THREAD_PRIORITY_*) when it is 0 or below, a Java thread
 * priority otherwise.
 */
public class BlurThreadFactory implements ThreadFactory {
    private final String mName;
    private final int mPriority;
    private final AtomicInteger mCount = new AtomicInteger();

    public BlurThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        Runnable run = r;
        if (mPriority <= 0) {
            run = new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(mPriority);
                    r.run();
                }
            };
        }
        Thread t = new Thread(run, mName + "-" + mCount.incrementAndGet());
        if (mPriority > 0) {
            t.setPriority(Math.min(Math.max(mPriority, Thread.MIN_PRIORITY), Thread.MAX_PRIORITY));
        }
        return t;
    }
}
