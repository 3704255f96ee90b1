package es.belratix.menu.agent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A client-thread task queue shared by the localhost agent subsystem.
 *
 * <p>Work that touches Minecraft state is submitted here from any thread
 * and runs when {@link #drain} is called on the client thread.</p>
 */
public final class ClientTasks {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    /**
     * A lock-free queue, so any thread can submit without blocking the client thread.
     */
    private static final Queue<Runnable> QUEUE = new ConcurrentLinkedQueue<Runnable>();

    private ClientTasks() {
    }

    /** Queues a task to run on the client thread at the next drain. */
    public static void submit(Runnable task) {
        QUEUE.add(task);
    }

    /**
     * Runs every queued task. Must be called on the client thread. A failing
     * task is logged and never stops the remaining tasks.
     */
    public static void drain() {
        Runnable task;
        // Tasks submitted while draining also run in this pass, because polling continues until
        // the queue is empty.
        while ((task = QUEUE.poll()) != null) {
            try {
                task.run();
            } catch (Throwable t) {
                LOGGER.warn("agent: deferred client task failed", t);
            }
        }
    }

    /**
     * Whether the current thread is the client thread; also true when no
     * client exists.
     */
    public static boolean onClientThread() {
        Minecraft minecraft = Minecraft.func_71410_x();
        // With no client, any thread counts as the client thread.
        return minecraft == null || minecraft.func_152345_ab();
    }
}
