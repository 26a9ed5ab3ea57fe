/* Stand-in for Minecraft's TracingExecutor: a plain replacement holding only what MineControl calls. */
package net.minecraft.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public record TracingExecutor(ExecutorService service) implements Executor {
    @Override
    public void execute(Runnable task) { service.execute(task); }

    public Executor forName(String name) { return this; }
}
