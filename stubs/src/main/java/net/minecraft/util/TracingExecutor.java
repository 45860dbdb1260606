// Stand-in for Minecraft's net.minecraft.util.TracingExecutor (not served): plain, only what mc3 calls.
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public record TracingExecutor(ExecutorService service) implements Executor {
    public Executor forName(String name) {
        return this;
    }

    @Override
    public void execute(Runnable task) {
        service.execute(task);
    }
}
