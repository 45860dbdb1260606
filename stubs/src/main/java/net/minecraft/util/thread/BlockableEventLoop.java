// Stand-in for Minecraft's net.minecraft.util.thread.BlockableEventLoop (not served): plain, only what mc3 and the stand-in server call.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int blockingCount;

    protected BlockableEventLoop(String name) {
        this.name = name;
    }

    protected abstract R wrapRunnable(Runnable runnable);

    protected abstract boolean shouldRun(R task);

    protected abstract Thread getRunningThread();

    protected boolean isRejectingTasks() {
        return false;
    }

    public String name() {
        return name;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == getRunningThread();
    }

    protected boolean scheduleExecutables() {
        return !isSameThread();
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        return scheduleExecutables() ? CompletableFuture.supplyAsync(task, this)
                : CompletableFuture.completedFuture(task.get());
    }

    public CompletableFuture<Void> submit(Runnable task) {
        return scheduleExecutables() ? CompletableFuture.runAsync(task, this) : runNow(task);
    }

    private static CompletableFuture<Void> runNow(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    public void tell(R task) {
        if (isRejectingTasks()) {
            throw new RejectedExecutionException(name + " is not accepting tasks");
        }
        pendingRunnables.add(task);
        LockSupport.unpark(getRunningThread());
    }

    @Override
    public void execute(Runnable task) {
        if (scheduleExecutables()) {
            tell(wrapRunnable(task));
        } else {
            task.run();
        }
    }

    public void runAllTasks() {
        while (pollTask()) {
        }
    }

    public boolean pollTask() {
        R task = pendingRunnables.peek();
        if (task == null || (blockingCount == 0 && !shouldRun(task))) {
            return false;
        }
        doRunTask(pendingRunnables.remove());
        return true;
    }

    public void managedBlock(BooleanSupplier done) {
        blockingCount++;
        try {
            while (!done.getAsBoolean()) {
                if (!pollTask()) {
                    waitForTasks();
                }
            }
        } finally {
            blockingCount--;
        }
    }

    protected void waitForTasks() {
        Thread.yield();
        LockSupport.parkNanos("waiting for tasks", 100_000L);
    }

    /**
     * An exception thrown by the task propagates out of pollTask, runAllTasks or managedBlock
     * here; Minecraft's loop catches the exception, logs it and carries on.
     */
    protected void doRunTask(R task) {
        task.run();
    }
}
