/*
 * Caps queued surface work with a semaphore holding one permit per pool thread. A permit is taken
 * before a task is handed to the pool and returned when it ends, so a handed-off task never waits
 * in the executor queue behind a full pool.
 */
package dev.mc3.worldgen;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Runs per-layer surface work on a small dedicated pool. A task that finds every worker busy runs
 * inline on the caller, so callers that wait on their tasks never deadlock.
 */
final class SurfaceLayerDispatcher {
    /**
     * One thread fewer than the available processors, but at least one: 8 processors give 7
     * workers, and 1 processor gives 1.
     */
    static final SurfaceLayerDispatcher SHARED =
            new SurfaceLayerDispatcher(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

    private final Semaphore idleWorkers;
    private final ExecutorService workers;

    private SurfaceLayerDispatcher(int threads) {
        AtomicInteger counter = new AtomicInteger();
        this.idleWorkers = new Semaphore(threads);
        // Daemon threads do not keep the JVM alive at shutdown; the counter only numbers their
        // names.
        this.workers = Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, "mc3-layer-surface-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    <T> CompletableFuture<T> supplyBounded(Supplier<T> task) {
        // With no permit free, the task runs on the calling thread and its value or exception
        // comes back as an already completed future.
        if (!idleWorkers.tryAcquire()) {
            try {
                return CompletableFuture.completedFuture(task.get());
            } catch (Throwable failure) {
                return CompletableFuture.failedFuture(failure);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        workers.execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            } finally {
                // Released in finally, so a task that throws still frees its permit.
                idleWorkers.release();
            }
        });
        return result;
    }
}
