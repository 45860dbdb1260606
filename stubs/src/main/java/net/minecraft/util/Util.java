// Stand-in for Minecraft's net.minecraft.util.Util (not served): plain, only what mc3 calls.
package net.minecraft.util;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    /**
     * The pool gets a null uncaught-exception handler, so a failing worker task goes to the JVM
     * default handler; Minecraft passes its own handler that logs the failure.
     */
    private static final TracingExecutor BACKGROUND_EXECUTOR = new TracingExecutor(new ForkJoinPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255)),
            pool -> {
                ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                thread.setName("Worker-Main-" + WORKER_COUNT.getAndIncrement());
                thread.setDaemon(true);
                return thread;
            }, null, true));

    private Util() {
    }

    public static TracingExecutor backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }
}
