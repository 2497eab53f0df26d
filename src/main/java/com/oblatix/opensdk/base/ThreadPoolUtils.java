/*
 * Hands out two static executors created when the class loads. One is a pool of four threads for
 * parallel work; the other is a single thread that runs its tasks one at a time, in the order they
 * were submitted.
 */
package com.oblatix.opensdk.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's two shared background pools.
 */
public class ThreadPoolUtils {

    private static final ExecutorService FIXED_POOL = Executors.newFixedThreadPool(4);
    private static final ExecutorService SINGLE_POOL = Executors.newSingleThreadExecutor();

    public static ExecutorService getFixedThreadPoolRun() {
        return FIXED_POOL;
    }

    public static ExecutorService getSingleThreadPool() {
        return SINGLE_POOL;
    }
}
