/*
 * Builds thread pools that grow to their maximum size before queueing work, and whose threads,
 * core ones included, exit after being idle for the given lifetime. optimalPoolSize gives twice
 * the processor count plus one, at least 2; for example, 4 cores give 9.
 */
package com.shamanland.handystart;

import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class ExecutorFactory {
    public static int optimalPoolSize() {
        return Math.max(2, Runtime.getRuntime().availableProcessors() * 2 + 1);
    }

    public static ThreadPoolExecutor newExecutor(int minPoolSize, int maxPoolSize, String prefix, long lifetimeInSeconds) {
        // offer only succeeds when an idle worker takes the task, so the pool grows before queueing
        TransferQueue<Runnable> workQueue = new LinkedTransferQueue<Runnable>() {
            @Override
            public boolean offer(Runnable r) {
                return tryTransfer(r);
            }
        };

        ThreadFactory threadFactory = new ThreadFactory() {
            final AtomicInteger counter = new AtomicInteger();

            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable, prefix + "-" + counter.incrementAndGet());
            }
        };

        // Reached once the pool is at its maximum and no worker is idle. The task is then added
        // with put, which goes around the overridden offer, so it waits in the queue for a free
        // worker instead of being refused.
        RejectedExecutionHandler rejectedHandler = (runnable, executor) -> {
            try {
                executor.getQueue().put(runnable);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };

        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                minPoolSize, maxPoolSize, lifetimeInSeconds, TimeUnit.SECONDS, workQueue, threadFactory, rejectedHandler);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
