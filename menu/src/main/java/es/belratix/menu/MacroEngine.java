package es.belratix.menu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fires macros on key press, edge-detected over the window's key state (GLFW codes) so it works
 * whether or not the keybind is also one of the game's key bindings. Key names are the short names
 * kept in the config ({@code b}, {@code f6}, {@code keypad.1}, ...) or the vanilla
 * {@code key.keyboard.*} keybind string, mapped to GLFW codes through the game's key table.
 */
public final class MacroEngine {
    private static final Logger LOGGER = LogManager.getLogger("espectral-macros");

    private static final MacroEngine INSTANCE = new MacroEngine();

    /** GLFW codes of Escape and right shift (the default client key). */
    private static final int KEY_ESCAPE = 256;
    private static final int KEY_RIGHT_SHIFT = 344;

    public static final String PREFIX = "key.keyboard.";

    /** Aliases users actually type, mapped to the canonical short name. */
    private static final Map<String, String> ALIASES;

    static {
        ALIASES = new HashMap<String, String>();
        ALIASES.put(" ", "space");
        ALIASES.put("esc", "escape");
        ALIASES.put("shift", "left.shift");
        ALIASES.put("control", "left.control");
        ALIASES.put("ctrl", "left.control");
        ALIASES.put("alt", "left.alt");
        ALIASES.put("grave", "grave.accent");
        ALIASES.put("equals", "equal");
        ALIASES.put("lbracket", "left.bracket");
        ALIASES.put("rbracket", "right.bracket");
    }

    /** Keys held down on the previous tick; handled once per press. */
    private final Set<Integer> pressed = new HashSet<Integer>();

    /**
     * Macro ids already warned about for an unparseable keybind, so the warning
     * fires once per macro (it clears when the keybind becomes parseable again)
     * rather than re-logging every tick the config stays bad.
     */
    private final Set<String> warnedUnparseable = new HashSet<String>();

    private MacroEngine() {
    }

    public static MacroEngine getInstance() {
        return INSTANCE;
    }

    /**
     * @return the GLFW key code for a name in any accepted spelling, or {@code -1}
     *         when it is unknown or empty
     */
    public static int keyCode(String keybind) {
        if (keybind == null) return -1;
        // A lone space is kept whole, for the " " alias of the space key.
        String n = keybind.equals(" ") ? keybind : keybind.trim().toLowerCase(Locale.ROOT);
        if (n.isEmpty()) return -1;

        // The vanilla prefix is optional: "b" and "key.keyboard.b" resolve alike.
        if (n.startsWith(PREFIX)) n = n.substring(PREFIX.length());

        String canonical;
        // Aliases are matched before separator normalisation, so they must be listed in their
        // exact typed form.
        if (ALIASES.containsKey(n)) {
            canonical = ALIASES.get(n);
        } else {
            // Spaces and underscores become dots: "page_down" and "page down" both reach
            // "page.down".
            canonical = n.replace(' ', '.').replace('_', '.');
        }
        // Accept "numpad." and "kp." as spellings of the "keypad." names.
        if (canonical.startsWith("numpad.") || canonical.startsWith("kp.")) {
            // Only separated forms are rewritten: "numpad.1" and "kp_1" become "keypad.1", but
            // "numpad1" does not.
            canonical = "keypad." + canonical.substring(canonical.indexOf('.') + 1);
        }

        try {
            return class_3675.method_15981(PREFIX + canonical).method_1444();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The full vanilla keybind string for a GLFW key code, or "" if unknown. */
    public static String keybindFor(int code) {
        String name = class_3675.class_307.field_1668.method_1447(code).method_1441();
        // 32 gives "key.keyboard.space".
        return "key.keyboard.unknown".equals(name) ? "" : name;
    }

    /** A short, human display name such as "B" or "F6". */
    public static class_2561 keyDisplayName(String keybind) {
        int code = keyCode(keybind);
        // Unknown input comes back unchanged, and null as "".
        if (code <= 0) return Compat.literal(keybind == null ? "" : keybind);
        // Never unknown here: any code keyCode returns has a name in the game's key table.
        String name = keybindFor(code).substring(PREFIX.length());
        if (name.length() == 1) return Compat.literal(name.toUpperCase(Locale.ROOT));
        StringBuilder out = new StringBuilder();
        // Each dotted part is capitalised: "page.down" gives "Page Down", "f6" gives "F6".
        for (String part : name.split("\\.")) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return Compat.literal(out.toString());
    }

    /** Called once per tick. */
    public void onTick(class_310 mc) {
        // Release bookkeeping every tick, screen or not, so a key held across a
        // GUI opening does not fire the instant the GUI closes.
        Iterator<Integer> it = pressed.iterator();
        while (it.hasNext()) {
            if (!Keys.isDown(mc, it.next())) it.remove();
        }

        // No macros typing into the open GUI, no macros with no player to act.
        if (mc.field_1755 != null || mc.field_1724 == null) return;
        if (!ClientConfig.getInstance().isFeatureEnabled("macros")) return;

        Set<Integer> newlyPressed = new HashSet<Integer>();
        Set<String> seen = new HashSet<String>();
        for (ClientConfig.MacroConfig macro : ClientConfig.getInstance().getMacros()) {
            seen.add(macro.id);
            int code = keyCode(macro.keybind);
            // This catches both the -1 for unknown names and 0.
            if (code <= 0) {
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
            if (!Keys.isDown(mc, code) || pressed.contains(code)) continue;
            // When several macros share a key, only the first in list order fires on that press.
            if (newlyPressed.add(code)) execute(mc, macro);
        }
        // Drop warning bookkeeping for macros that no longer exist.
        warnedUnparseable.retainAll(seen);
        // Marked after the loop so every macro this tick sees the same pressed set.
        pressed.addAll(newlyPressed);
    }

    /** Runs every action of a macro, in order, over chat. */
    private static void execute(class_310 mc, ClientConfig.MacroConfig macro) {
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
     * Sends a line over chat; a line starting with "/" goes out as a command.
     */
    public static void sendChat(class_310 mc, String text) {
        // With no player the line is silently dropped.
        if (mc.field_1724 == null) return;
        Compat.sendChat(mc, text);
    }

    /** True when a key is too load-bearing to hand to a macro. */
    public static boolean isReserved(int code) {
        // RSHIFT is the default client key (EspectralClient.SUITE_KEY).
        return code == KEY_ESCAPE || code == KEY_RIGHT_SHIFT;
    }

    /**
     * Whatever already owns a key: another macro ({@code fromMacro}), or one of the game's own
     * bindings (the mod's are among them); {@code label} is its display label.
     */
    public record Conflict(boolean fromMacro, String label) {
    }

    /**
     * Finds whatever already owns {@code keybind}.
     *
     * @param ignoreMacroId a macro being edited in place, excluded from the
     *                      macro half of the check so it does not flag itself
     */
    public static Conflict findConflict(String keybind, String ignoreMacroId) {
        // An unparseable keybind conflicts with nothing and returns null.
        int code = keyCode(keybind);
        if (code <= 0) return null;

        // Owners are checked as macros, then game bindings; the first match is reported.
        for (ClientConfig.MacroConfig other : ClientConfig.getInstance().getMacros()) {
            // With ignoreMacroId null, no macro is skipped.
            if (other.id.equals(ignoreMacroId)) continue;
            if (keyCode(other.keybind) == code) {
                // A blank name falls back to the id so the label still names something.
                String label = other.name == null || other.name.trim().isEmpty()
                        ? other.id : other.name;
                return new Conflict(true, label);
            }
        }

        // The mod's own bindings (zoom, suite, emotes) are in the options' list too.
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1690 != null) {
            for (class_304 binding : mc.field_1690.field_1839) {
                if (binding == null) continue;
                if (keyCode(binding.method_1428()) == code) {
                    return new Conflict(false, Compat.tr(binding.method_1431()).getString());
                }
            }
        }
        return null;
    }
}
