/*
 * Runs work off the main thread on a shared bounded thread pool and posts work back to the main
 * thread through one lazily created Handler bound to the main Looper.
 */
package com.minonix.iportal.service.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncUtil {

    /**
     * With no core threads and a queue of 10, the pool starts a thread for the first task, queues
     * up to 10 more, and only then grows toward 30 threads; once 30 are busy and the queue is
     * full, execute throws RejectedExecutionException.
     */
    private static ExecutorService EXECUTORS = new ThreadPoolExecutor(0, 30,
            120L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10),
            new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    return new Thread(r, "MyAsync #" + mCount.getAndIncrement());
                }
            });

    public static void execute(Runnable runnable) {
        EXECUTORS.execute(runnable);
    }
    public static void runOnMainThread(Runnable r) {
        Handler mainHandler = getMainHandler();
        mainHandler.post(r);
    }

    private static Handler HANDLER;
    public static Handler getMainHandler() {
        Looper mainLooper = Looper.getMainLooper();
        // The cached Handler is rebuilt when it is missing or bound to a Looper other than the
        // current main Looper.
        if (HANDLER == null || HANDLER.getLooper() != mainLooper) {
            if (mainLooper == null) {
                throw new RuntimeException("Can't find UI thread!");
            }
            HANDLER = new Handler(mainLooper);
        }

        return HANDLER;
    }
}
