package es.belratix.menu.agent;

import es.belratix.menu.EspectralClient;

import net.minecraft.class_304;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * F8 agent pause control.
 *
 *   - Pressing F8 PAUSES the agent.
 *   - Pressing F8 again RESUMES it.
 *
 * The key is polled on the client tick (onTick) and toggles on the press edge;
 * other threads only READ the flag.
 */
public final class AgentPause {

	private static final Logger LOGGER = LogManager.getLogger("espectral-client");
	private static volatile boolean paused = false;
	/**
	 * Only touched by onTick, so it is not volatile. paused and lastToggleAt are volatile because
	 * other threads read them.
	 */
	private static boolean lastDown = false;
	private static volatile long lastToggleAt = 0L;

	private AgentPause() {}

	/** True while the human has paused the agent with F8. */
	public static boolean paused() {
		return paused;
	}

	/** Polls the key down/up edge and flips the pause on each press. */
	public static void onTick(class_310 minecraft) {
		class_304 key = EspectralClient.AGENT_PAUSE_KEY;
		if (key == null) {
			return;
		}
		boolean down;
		try {
			// On failure lastDown is left unchanged, so the next successful poll still sees a
			// fresh press.
			down = key.method_1434();
		} catch (Throwable ignored) {
			// Keybind state not available: keep the last known state.
			return;
		}
		// Only the up-to-down edge toggles, so holding F8 across many ticks flips the state once.
		if (down && !lastDown) {
			// Key just pressed -> toggle.
			paused = !paused;
			lastToggleAt = System.currentTimeMillis();
			LOGGER.info("agent: {} (F8)", paused ? "PAUSED" : "ACTIVE");
		}
		lastDown = down;
	}

	/** Millis of the last pause toggle, or 0 if never toggled. */
	public static long lastToggleAt() {
		return lastToggleAt;
	}

	/** Label for the in-game indicator, or null when the agent is not paused. */
	public static String indicator() {
		return paused ? "AGENT PAUSED (F8)" : null;
	}

}
