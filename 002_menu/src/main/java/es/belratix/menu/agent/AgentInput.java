/*
 * Sends synthetic mouse and keyboard input to the client. When a screen is open, clicks and key
 * presses go straight to it through the GuiScreenInvoker accessors. Otherwise key events are
 * queued, and each nextSynthetic call takes one event, which eventKey, eventKeyState and
 * eventCharacter then return in place of the real Keyboard event. Held keys carry a lease that
 * onTick enforces, and releaseAll discards all pending state.
 */
package es.belratix.menu.agent;

import es.belratix.menu.KeyNames;
import es.belratix.menu.mixin.agent.GuiScreenInvoker;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

public final class AgentInput {

    /**
     * A held key is released by onTick unless another keyDown renews it within this many
     * milliseconds.
     */
    public static final long LEASE_MS = 10_000L;

    private static final class Event {
        final int code;
        final boolean down;
        final char character;

        Event(int code, boolean down, char character) {
            this.code = code;
            this.down = down;
            this.character = character;
        }
    }

    /**
     * Pending synthetic events in first-in, first-out order; pressKey adds a down event followed
     * by an up event.
     */
    private static final Deque<Event> QUEUE = new ArrayDeque<>();
    // Held key code -> time (ms) after which the key is released automatically.
    private static final Map<Integer, Long> HELD = new HashMap<>();
    /**
     * Event returned by the last nextSynthetic call, or null so the event accessors read the real
     * Keyboard.
     */
    private static Event current;

    private AgentInput() {}

    public static int resolveKey(String raw) {
        return KeyNames.keyCode(raw);
    }

    /**
     * A single click sends one press and one release at the same point; a double click sends that
     * pair twice.
     */
    public static void click(GuiScreen screen, int x, int y, int button, boolean doubleClick) {
        GuiScreenInvoker invoker = (GuiScreenInvoker) (Object) screen;
        int times = doubleClick ? 2 : 1;
        for (int i = 0; i < times; i++) {
            invoker.espectral$mouseClicked(x, y, button);
            invoker.espectral$mouseReleased(x, y, button);
        }
    }

    /**
     * With a screen open, the key is typed into it and nothing is queued; otherwise a down/up pair
     * is queued, and the up event carries character 0.
     */
    public static void pressKey(Minecraft mc, int code) {
        if (mc.field_71462_r != null) {
            ((GuiScreenInvoker) (Object) mc.field_71462_r).espectral$keyTyped(charFor(code), code);
            return;
        }
        QUEUE.add(new Event(code, true, charFor(code)));
        QUEUE.add(new Event(code, false, (char) 0));
    }

    /**
     * A repeated keyDown on a held key queues no second down event but still renews the lease to
     * now plus LEASE_MS, so repeating keyDown keeps the key held.
     */
    public static void keyDown(Minecraft mc, int code) {
        if (mc.field_71462_r != null) {
            ((GuiScreenInvoker) (Object) mc.field_71462_r).espectral$keyTyped(charFor(code), code);
        } else if (!HELD.containsKey(code)) {
            QUEUE.add(new Event(code, true, charFor(code)));
        }
        HELD.put(code, System.currentTimeMillis() + LEASE_MS);
    }

    /**
     * Only keys recorded in HELD produce an up event, so keyUp on a key that was never held, or
     * whose lease ran out, does nothing.
     */
    public static void keyUp(int code) {
        if (HELD.remove(code) != null) {
            QUEUE.add(new Event(code, false, (char) 0));
        }
    }

    public static void typeText(GuiScreen screen, String text) {
        GuiScreenInvoker invoker = (GuiScreenInvoker) (Object) screen;
        for (int i = 0; i < text.length(); i++) {
            invoker.espectral$keyTyped(text.charAt(i), 0);
        }
    }

    /**
     * Expired leases queue an up event and are removed through the iterator, so HELD is not
     * changed while it is being iterated.
     */
    public static void onTick() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Long>> it = HELD.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> e = it.next();
            if (e.getValue() < now) {
                QUEUE.add(new Event(e.getKey(), false, (char) 0));
                it.remove();
            }
        }
    }

    public static void releaseAll() {
        for (Integer code : HELD.keySet()) {
            KeyBinding.func_74510_a(code, false);
        }
        HELD.clear();
        QUEUE.clear();
        current = null;
    }

    /**
     * Clears current first, so a false return leaves the accessors reading the real Keyboard.
     */
    public static boolean nextSynthetic(Minecraft mc) {
        current = null;
        if (QUEUE.isEmpty()) {
            return false;
        }
        // With a screen open the queue is dropped, but pending key releases are still applied.
        if (mc.field_71462_r != null) {
            for (Event e : QUEUE) {
                if (!e.down) {
                    KeyBinding.func_74510_a(e.code, false);
                }
            }
            QUEUE.clear();
            return false;
        }
        current = QUEUE.poll();
        return true;
    }

    public static boolean hasCurrent() {
        return current != null;
    }

    public static int eventKey() {
        return current != null ? current.code : Keyboard.getEventKey();
    }

    public static boolean eventKeyState() {
        return current != null ? current.down : Keyboard.getEventKeyState();
    }

    public static char eventCharacter() {
        return current != null ? current.character : Keyboard.getEventCharacter();
    }

    /**
     * A single-character key name maps to its lowercase letter, e.g. name "A" gives 'a'; space
     * gives ' ' and every other key gives character 0.
     */
    private static char charFor(int code) {
        String name = Keyboard.getKeyName(code);
        if (name != null && name.length() == 1) {
            return Character.toLowerCase(name.charAt(0));
        }
        return code == Keyboard.KEY_SPACE ? ' ' : (char) 0;
    }
}
