package com.rd.lib.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A shared pool of worker threads. executeEx runs the background part on the pool and then the
 * end part on the main thread.
 */
public final class ThreadPoolUtils {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static Handler mainHandler;

    private ThreadPoolUtils() {
    }

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void executeEx(final ThreadPoolRunnable runnable) {
        final Handler handler = getMainHandler();
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                runnable.onBackground();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runnable.onEnd();
                    }
                });
            }
        });
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public abstract static class ThreadPoolRunnable {
        /** Runs on a pool thread. */
        public abstract void onBackground();

        /** Runs on the main thread once onBackground has returned. */
        public abstract void onEnd();
    }
}
