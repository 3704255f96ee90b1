package es.belratix.menu.agent;

import es.belratix.menu.Compat;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * The per-tick clock for the agent runtime: starts the relay once, refreshes the pause flag,
 * advances held inputs, samples the published state, and releases held inputs when the screen
 * changes.
 */
public final class AgentTick {

    /** Sample the state every few ticks. */
    private static final int SAMPLE_EVERY_TICKS = 5;

    /** Class name of the last seen screen, to release held inputs on a transition. */
    private static String lastScreen;
    private static boolean lastInWorld;

    /** Whether the relay loops were already started for this process. */
    private static boolean relayStarted;

    /**
     * Starts at 0, so the first tick samples; after that, every fifth tick.
     */
    private static int sampleCountdown;

    private AgentTick() {
    }

    public static void onClientTick(class_310 minecraft) {
        if (!AgentRuntime.enabled() || minecraft == null) {
            return;
        }
        // Bring the relay up once, on the first tick.
        if (!relayStarted) {
            // Set first so the startup calls are attempted only once, even if one of them throws.
            relayStarted = true;
            AgentRelay.start();
            AgentPolicy.startResolver();
            AgentPolicy.noteServerFromArguments();
            AgentRecorder.probeEncodersAsync();
        }
        // Keeps the replay audio sidecar open while a world is loaded.
        AgentReplay.onClientTick(minecraft);
        AgentPause.onTick(minecraft);

        AgentInput.tick(minecraft, System.currentTimeMillis());

        if (--sampleCountdown <= 0) {
            sampleCountdown = SAMPLE_EVERY_TICKS;
            AgentStatePublisher.sample(minecraft);
        }

        class_437 screen = Compat.getScreen(minecraft);
        String screenClass = screen != null ? screen.getClass().getName() : null;
        boolean inWorld = minecraft.field_1687 != null;
        // On the first tick lastScreen is null and lastInWorld false, so an open screen or a
        // loaded world releases inputs right away.
        if (!equalsNullable(screenClass, lastScreen) || inWorld != lastInWorld) {
            // Screen / in-world transition: never leave a key or button held across it.
            AgentInput.releaseAll(minecraft);
            lastScreen = screenClass;
            lastInWorld = inWorld;
        }
    }

    private static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
