// Stand-in for the dataloader library's AndroidDataLoader: loads on background threads, reports on the main Looper.
package org.skynetsoftware.dataloader;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AndroidDataLoader<T> extends DataLoader<T> {

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "data-loader");
            thread.setDaemon(true);
            return thread;
        }
    };
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool(THREAD_FACTORY);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void runInBackground(Runnable task) {
        if (GLOBAL_USE_THREAD_POOL_EXECUTOR) {
            THREAD_POOL.execute(task);
        } else {
            THREAD_FACTORY.newThread(task).start();
        }
    }

    @Override
    protected void runOnMainThread(Runnable task) {
        mainHandler.post(task);
    }
}
