package es.belratix.menu;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.ClientCommandHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;

/**
 * Fires macros on key press, edge-detected over the LWJGL keyboard so it works
 * whether or not the keybind is also registered as a Forge {@code KeyBinding}.
 */
public final class MacroEngine {
    private static final Logger LOGGER = LogManager.getLogger("espectral-macros");

    /** Keys held down on the previous tick; handled once per press. */
    private static final Set<Integer> pressed = new HashSet<Integer>();

    /**
     * Macro ids already warned about for an unparseable keybind, so the warning
     * fires once per macro (it clears when the keybind becomes parseable again)
     * rather than re-logging every tick the config stays bad.
     */
    private static final Set<String> warnedUnparseable = new HashSet<String>();

    private MacroEngine() {
    }

    /** Called once per tick. */
    public static void onTick(Minecraft mc) {
        // Release bookkeeping every tick, screen or not, so a key held across a
        // GUI opening does not fire the instant the GUI closes.
        Iterator<Integer> it = pressed.iterator();
        while (it.hasNext()) {
            if (!Keyboard.isKeyDown(it.next())) it.remove();
        }

        // No macros typing into the open GUI, no macros with no player to act.
        if (mc.field_71462_r != null || mc.field_71439_g == null) return;
        if (!ClientConfig.getInstance().isFeatureEnabled("macros")) return;

        Set<Integer> newlyPressed = new HashSet<Integer>();
        Set<String> seen = new HashSet<String>();
        for (ClientConfig.MacroConfig macro : ClientConfig.getInstance().getMacros()) {
            seen.add(macro.id);
            int code = KeyNames.keyCode(macro.keybind);
            // KEY_NONE is 0, so this catches both the -1 for unknown names and 0.
            if (code <= Keyboard.KEY_NONE) {
                // Skip an unparseable keybind and warn about it once.
                if (warnedUnparseable.add(macro.id)) {
                    LOGGER.warn("Ignoring macro '{}' (id '{}'): unparseable keybind '{}'",
                            macro.name, macro.id, macro.keybind);
                }
                continue;
            }
            warnedUnparseable.remove(macro.id);
            // Fires only on the press edge: a key still in pressed from an earlier tick is ignored
            // until it is released.
            if (!Keyboard.isKeyDown(code) || pressed.contains(code)) continue;
            // When several macros share a key, only the first in list order fires on that press.
            if (newlyPressed.add(code)) execute(mc, macro);
        }
        // Drop warning bookkeeping for macros that no longer exist.
        warnedUnparseable.retainAll(seen);
        // Marked after the loop so every macro this tick sees the same pressed set.
        pressed.addAll(newlyPressed);
    }

    /** Runs every action of a macro, in order, over chat. */
    private static void execute(Minecraft mc, ClientConfig.MacroConfig macro) {
        LOGGER.info("Executing macro: {} ({})", macro.name, macro.id);
        for (ClientConfig.MacroAction action : macro.actions) {
            String text = action.text;
            if (text == null || text.isEmpty()) continue;
            // A leading "/" makes the text a command whatever its type; a "command" action without
            // one gets it prefixed.
            if ("command".equalsIgnoreCase(action.type) || text.startsWith("/")) {
                sendChat(mc, text.startsWith("/") ? text : "/" + text);
            } else {
                // Treat anything that is not explicitly a command as chat text.
                sendChat(mc, text);
            }
        }
    }

    /**
     * Sends a line over chat. Commands go through the client command dispatcher
     * first, so client-side commands run locally instead of reaching the server.
     */
    public static void sendChat(Minecraft mc, String text) {
        // With no player the line is silently dropped.
        if (mc.field_71439_g == null) return;
        // A nonzero result means the client dispatcher handled it, so it is not also sent to the
        // server.
        if (text.startsWith("/")
                && ClientCommandHandler.instance.func_71556_a(mc.field_71439_g, text) != 0) {
            return;
        }
        mc.field_71439_g.func_71165_d(text);
    }

    /** True when a key is too load-bearing to hand to a macro. */
    public static boolean isReserved(int code) {
        // RSHIFT is the default client key set up in Keys.
        return code == Keyboard.KEY_ESCAPE || code == Keyboard.KEY_RSHIFT;
    }

    public static final class Conflict {
        /** Another macro, vs one of Minecraft's own bindings or a feature. */
        public final boolean fromMacro;
        /** Display label of whatever already owns the key. */
        public final String label;

        Conflict(boolean fromMacro, String label) {
            this.fromMacro = fromMacro;
            this.label = label;
        }
    }

    /**
     * Finds whatever already owns {@code keybind}.
     *
     * @param ignoreMacroId a macro being edited in place, excluded from the
     *                      macro half of the check so it does not flag itself
     */
    public static Conflict findConflict(String keybind, String ignoreMacroId) {
        // An unparseable keybind conflicts with nothing and returns null.
        int code = KeyNames.keyCode(keybind);
        if (code <= Keyboard.KEY_NONE) return null;

        // Owners are checked as macros, then game bindings, then features; the first match is
        // reported.
        for (ClientConfig.MacroConfig other : ClientConfig.getInstance().getMacros()) {
            // With ignoreMacroId null, no macro is skipped.
            if (other.id.equals(ignoreMacroId)) continue;
            if (KeyNames.keyCode(other.keybind) == code) {
                // A blank name falls back to the id so the label still names something.
                String label = other.name == null || other.name.trim().isEmpty()
                        ? other.id : other.name;
                return new Conflict(true, label);
            }
        }

        Minecraft mc = Minecraft.func_71410_x();
        if (mc != null && mc.field_71474_y != null) {
            for (KeyBinding binding : mc.field_71474_y.field_74324_K) {
                if (binding == null) continue;
                if (binding.func_151463_i() == code) {
                    return new Conflict(false, Lang.tr(binding.func_151464_g()));
                }
            }
        }

        // Feature keybinds count as owners too.
        for (FeatureRegistry.Feature feature : FeatureRegistry.all()) {
            if (feature.keybind == null) continue;
            if (KeyNames.keyCode(feature.keybind) == code) {
                return new Conflict(false, Lang.tr(FeatureRegistry.nameKey(feature.id)));
            }
        }
        return null;
    }
}
