package es.belratix.menu.agent;

import net.minecraft.class_310;

/**
 * Holds the latest {@link AgentState} snapshot.
 *
 * <p>{@link #sample} is called from the client tick ({@code AgentTick}) and publishes an
 * immutable {@link AgentState} through a single {@code volatile} write. Other threads only
 * read that already-built snapshot through {@link #current}.
 */
public final class AgentStatePublisher {

    /**
     * volatile so the state thread sees a fully built snapshot written by the client thread.
     */
    private static volatile AgentState latest;

    private AgentStatePublisher() {
    }

    /** Samples the game and publishes the snapshot. Client thread only. */
    public static void sample(class_310 minecraft) {
        try {
            // If snapshot throws, latest keeps its old value; if it has never succeeded, current()
            // stays null and no state is posted.
            latest = AgentStates.snapshot(minecraft);
        } catch (Throwable ignored) {
            // Best effort: a failed sample keeps the previous snapshot.
        }
    }

    /** The last published snapshot, or {@code null} before the first sample. Safe from any thread. */
    public static AgentState current() {
        return latest;
    }
}
