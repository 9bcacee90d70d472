// Stand-in for the snet library's AndroidRequestManager: a RequestManager on a thread pool and the main Looper.
package org.skynetsoftware.snet;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AndroidRequestManager extends RequestManager {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "snet-request");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    protected void runInBackground(Runnable task) {
        executor.execute(task);
    }

    @Override
    protected void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }
}
