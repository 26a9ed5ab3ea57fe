/* Stand-in for Minecraft's Util: a plain replacement holding only what MineControl calls. */
package net.minecraft.util;

import java.util.concurrent.Executors;

public final class Util {
    private static final TracingExecutor BACKGROUND = new TracingExecutor(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    }));

    private Util() {}

    public static TracingExecutor backgroundExecutor() { return BACKGROUND; }
}
