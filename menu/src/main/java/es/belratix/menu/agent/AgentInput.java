package es.belratix.menu.agent;

import es.belratix.menu.mixin.KeyboardHandlerInvoker;
import es.belratix.menu.mixin.MouseHandlerInvoker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/** Keyboard/mouse injection helpers. */
public final class AgentInput {

	/**
	 * Maps a key code to its release deadline in epoch millis. Pressing the same key again
	 * replaces the deadline.
	 */
	private static final Map<Integer, Long> HELD_KEYS = new HashMap<>();

	private AgentInput() {}

	/**
	 * Injects a keydown, then either releases immediately (holdMs=0, a tap) or
	 * HOLDS the key pressed until its deadline expires (holdMs>0, capped at 10 s).
	 * The hold is released on the tick loop (see {@link #tick}). F8 (GLFW key 297)
	 * is never injected.
	 */
	public static void pressKey(class_310 minecraft, int glfwKey, long holdMs) {
		if (minecraft == null || glfwKey == GLFW.GLFW_KEY_F8) {
			return;
		}
		long win = minecraft.method_22683().method_4490();
		((KeyboardHandlerInvoker) minecraft.field_1774).espectral$keyPress(win, glfwKey, 0, 1, 0);
		if (holdMs > 0) {
			// Example: holdMs 25000 is capped, giving a deadline 10000 ms from now.
			HELD_KEYS.put(glfwKey, System.currentTimeMillis() + Math.min(holdMs, 10000L));
		} else {
			((KeyboardHandlerInvoker) minecraft.field_1774).espectral$keyPress(win, glfwKey, 0, 0, 0);
		}
	}

	/** Injects a mouse click at the given GUI-scaled coordinates. */
	public static void clickAt(class_310 minecraft, double guiX, double guiY, int button) {
		if (minecraft == null) {
			return;
		}
		long win = minecraft.method_22683().method_4490();
		// GUI coordinates times the window scale give window pixels. At scale 2, (100, 40) becomes
		// (200, 80).
		double scale = minecraft.method_22683().method_4495();
		double sx = guiX * scale;
		double sy = guiY * scale;
		MouseHandlerInvoker inv = (MouseHandlerInvoker) minecraft.field_1729;
		// The cursor moves first so the press lands on the target. Press and release are sent back
		// to back, so this is always a single click.
		inv.espectral$onMove(win, sx, sy);
		inv.espectral$onPress(win, button, 1, 0);
		inv.espectral$onPress(win, button, 0, 0);
	}

	/** Releases held keys whose timed hold expired. */
	public static void tick(class_310 minecraft, long nowMs) {
		if (minecraft == null || HELD_KEYS.isEmpty()) {
			return;
		}
		long win = minecraft.method_22683().method_4490();
		Iterator<Map.Entry<Integer, Long>> it = HELD_KEYS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Integer, Long> e = it.next();
			// Release precision is one tick: a key is freed on the first tick at or after its
			// deadline.
			if (nowMs >= e.getValue()) {
				((KeyboardHandlerInvoker) minecraft.field_1774).espectral$keyPress(win, e.getKey(), 0, 0, 0);
				it.remove();
			}
		}
	}

	/** Releases every key currently held. */
	public static void releaseAll(class_310 minecraft) {
		if (minecraft == null || HELD_KEYS.isEmpty()) {
			return;
		}
		long win = minecraft.method_22683().method_4490();
		for (int key : HELD_KEYS.keySet()) {
			((KeyboardHandlerInvoker) minecraft.field_1774).espectral$keyPress(win, key, 0, 0, 0);
		}
		HELD_KEYS.clear();
	}

	/** A key held with {@link #keyDown} is let go after this long unless released before. */
	static final long KEY_LEASE_MS = 2000L;

	/**
	 * The GLFW code for a {@code key.keyboard.*} name or its short form ({@code e}, {@code escape},
	 * {@code f3}, {@code left.shift}); below 0 when unknown.
	 */
	public static int resolveKey(String name) {
		String n = name.trim().toLowerCase(java.util.Locale.ROOT);
		try {
			return class_3675.method_15981(n.startsWith("key.") ? n : "key.keyboard." + n).method_1444();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** Presses a key and holds it; it is let go by {@link #keyUp} or after its lease, on the tick. */
	public static void keyDown(class_310 minecraft, int glfwKey, int scancode, long requestedAtMs) {
		if (minecraft == null || glfwKey == GLFW.GLFW_KEY_F8) {
			return;
		}
		long win = minecraft.method_22683().method_4490();
		((KeyboardHandlerInvoker) minecraft.field_1774).espectral$keyPress(win, glfwKey, scancode, 1, 0);
		HELD_KEYS.put(glfwKey, requestedAtMs + KEY_LEASE_MS);
	}

	/** Releases a key (held or not). */
	public static void keyUp(class_310 minecraft, int glfwKey, int mods) {
		if (minecraft == null) {
			return;
		}
		long win = minecraft.method_22683().method_4490();
		((KeyboardHandlerInvoker) minecraft.field_1774).espectral$keyPress(win, glfwKey, 0, 0, mods);
		HELD_KEYS.remove(glfwKey);
	}

	/** Injects a click at window coordinates: move, press, release (twice for a double click). */
	public static void click(class_310 minecraft, double winX, double winY, int button, boolean doubleClick) {
		if (minecraft == null) {
			return;
		}
		long win = minecraft.method_22683().method_4490();
		MouseHandlerInvoker inv = (MouseHandlerInvoker) minecraft.field_1729;
		inv.espectral$onMove(win, winX, winY);
		for (int i = doubleClick ? 2 : 1; i > 0; i--) {
			inv.espectral$onPress(win, button, 1, 0);
			inv.espectral$onPress(win, button, 0, 0);
		}
	}

	/** Types the text through the keyboard's character callback, one code point at a time. */
	public static void typeText(class_310 minecraft, String text) {
		if (minecraft == null) {
			return;
		}
		long win = minecraft.method_22683().method_4490();
		KeyboardHandlerInvoker inv = (KeyboardHandlerInvoker) minecraft.field_1774;
		text.codePoints().forEach(cp -> inv.espectral$charTyped(win, cp, 0));
	}
}
