/* Stand-in for Minecraft's Util: the millisecond clock and the background worker. */
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class class_156 {

    /**
     * This pool has two threads, unlike the game's pool, which is sized by processor count.
     */
    private static final ExecutorService field_18035 = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    private class_156() {}

    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService method_18349() {
        return field_18035;
    }
}
