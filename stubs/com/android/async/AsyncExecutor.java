// Stand-in for the ad SDK's background executor: a fixed thread pool.
package com.android.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncExecutor {
    private final ExecutorService pool;

    public AsyncExecutor(int threads) {
        pool = Executors.newFixedThreadPool(threads);
    }

    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
