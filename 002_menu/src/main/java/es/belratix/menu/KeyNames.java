package es.belratix.menu;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.input.Keyboard;

/**
 * Translates between the two spellings of a key: the short name kept in
 * on-disk configs ({@code b}, {@code f6}, {@code keypad.1}, ...) and the
 * vanilla {@code key.keyboard.*} keybind string, mapped to LWJGL keycodes
 * through a self-built table.
 */
public final class KeyNames {
    public static final String PREFIX = "key.keyboard.";

    private static final Map<String, Integer> BY_NAME = new HashMap<String, Integer>();
    private static final Map<Integer, String> BY_CODE = new HashMap<Integer, String>();

    /** Aliases users actually type, mapped to the canonical short name. */
    private static final Map<String, String> ALIASES;

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            // Letters take their codes from LWJGL's own table by upper-case name.
            put(String.valueOf(c), Keyboard.getKeyIndex(String.valueOf(Character.toUpperCase(c))));
        }
        int[] digits = { 11, 2, 3, 4, 5, 6, 7, 8, 9, 10 }; // KEY_0..KEY_9
        int[] keypad = { 82, 79, 80, 81, 75, 76, 77, 71, 72, 73 }; // KEY_NUMPAD0..KEY_NUMPAD9
        for (int i = 0; i <= 9; i++) {
            put(String.valueOf(i), digits[i]);
            put("keypad." + i, keypad[i]);
        }
        int[] fkeys = { 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 87, 88, // F1-F12
                100, 101, 102, 103, 104, 105, 113 }; // F13-F19
        for (int i = 0; i < fkeys.length; i++) put("f" + (i + 1), fkeys[i]);
        put("keypad.decimal", 83);
        put("keypad.divide", 181);
        put("keypad.multiply", 55);
        put("keypad.subtract", 74);
        put("keypad.add", 78);
        put("keypad.enter", 156);
        put("keypad.equal", 141);
        put("apostrophe", 40);
        put("backslash", 43);
        put("comma", 51);
        put("equal", 13);
        put("grave.accent", 41);
        put("left.bracket", 26);
        put("minus", 12);
        put("period", 52);
        put("right.bracket", 27);
        put("semicolon", 39);
        put("slash", 53);
        put("space", 57);
        put("tab", 15);
        put("left.alt", 56);
        put("left.control", 29);
        put("left.shift", 42);
        put("left.win", 219);
        put("right.alt", 184);
        put("right.control", 157);
        put("right.shift", 54);
        put("right.win", 220);
        put("enter", 28);
        put("escape", 1);
        put("backspace", 14);
        put("delete", 211);
        put("end", 207);
        put("home", 199);
        put("insert", 210);
        put("page.down", 209);
        put("page.up", 201);
        put("caps.lock", 58);
        put("pause", 197);
        put("scroll.lock", 70);
        put("menu", 221);
        put("print.screen", 183);
        put("num.lock", 69);
        put("up", 200);
        put("down", 208);
        put("left", 203);
        put("right", 205);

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

    private KeyNames() {
    }

    /**
     * Both maps are written together, so a code registered twice would map back to the later name.
     * Aliases bypass put, so reverse lookups always give canonical names.
     */
    private static void put(String name, int code) {
        BY_NAME.put(name, code);
        BY_CODE.put(code, name);
    }

    /**
     * @return the LWJGL keycode for a name in any accepted spelling, or {@code -1}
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

        Integer code = BY_NAME.get(canonical);
        return code == null ? -1 : code;
    }

    /** The full vanilla keybind string for an LWJGL keycode, or "" if unknown. */
    public static String keybindFor(int code) {
        String name = BY_CODE.get(code);
        // 57 gives "key.keyboard.space".
        return name == null ? "" : PREFIX + name;
    }

    /** A short, human display name such as "B" or "F6". */
    public static String displayName(String keybind) {
        int code = keyCode(keybind);
        // Unknown input comes back unchanged, and null as "".
        if (code <= 0) return keybind == null ? "" : keybind;
        // Never null here: any code keyCode returns came through put, which filled BY_CODE too.
        String name = BY_CODE.get(code);
        if (name.length() == 1) return name.toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        // Each dotted part is capitalised: "page.down" gives "Page Down", "f6" gives "F6".
        for (String part : name.split("\\.")) {
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }
}
