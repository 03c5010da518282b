/*
 * Builds fixed-size thread pools that carry the submitting thread's MDC logging context into each
 * task. The override of execute captures the map at submit time and installs it on the worker
 * while the task runs. It then restores whatever the worker had before, so context does not leak
 * from one task to the next on a reused thread. submit and invokeAll go through execute as well,
 * so they carry the context too.
 */
package org.lorlerix.utils;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;

/**
 * Thread pools whose tasks run with the logging context (MDC) of the thread that submitted them.
 */
public final class ContextExecutors {

    private ContextExecutors() {
    }

    public static ExecutorService newFixedThreadPool(int threads) {
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue rather than start new threads.
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()) {
            @Override
            public void execute(Runnable command) {
                // Captured on the calling thread before the task is queued; a null map means the
                // caller had no context, and the worker is cleared for the task.
                Map<String, String> context = MDC.getCopyOfContextMap();
                super.execute(() -> {
                    Map<String, String> previous = MDC.getCopyOfContextMap();
                    if (context == null) {
                        MDC.clear();
                    } else {
                        MDC.setContextMap(context);
                    }
                    try {
                        command.run();
                    } finally {
                        // Runs in finally, so the worker's own map comes back even when the task
                        // throws.
                        if (previous == null) {
                            MDC.clear();
                        } else {
                            MDC.setContextMap(previous);
                        }
                    }
                });
            }
        };
    }
}
