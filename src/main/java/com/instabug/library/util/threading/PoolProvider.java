package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public class PoolProvider {

    /**
     * Always queues the task, even from the main thread, so tasks run in the order posted.
     */
    public static void postMainThreadTask(Runnable task) {
        // Tests must idle the main looper before a posted task has run.
        new Handler(Looper.getMainLooper()).post(task);
    }
}
