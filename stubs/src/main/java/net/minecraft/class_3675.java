/*
 * Stand-in for Minecraft's InputUtil: keys by GLFW code and by translation key
 * ("key.keyboard.a", "key.mouse.left"), and whether a key is held in the stand-in window.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class class_3675 {

    private static final Map<Integer, String> KEY_NAMES = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) KEY_NAMES.put((int) Character.toUpperCase(c), String.valueOf(c));
        for (char c = '0'; c <= '9'; c++) KEY_NAMES.put((int) c, String.valueOf(c));
        String[][] named = {
            {"32", "space"}, {"39", "apostrophe"}, {"44", "comma"}, {"45", "minus"}, {"46", "period"},
            {"47", "slash"}, {"59", "semicolon"}, {"61", "equal"}, {"91", "left.bracket"}, {"92", "backslash"},
            {"93", "right.bracket"}, {"96", "grave.accent"}, {"256", "escape"}, {"257", "enter"}, {"258", "tab"},
            {"259", "backspace"}, {"260", "insert"}, {"261", "delete"}, {"262", "right"}, {"263", "left"},
            {"264", "down"}, {"265", "up"}, {"266", "page.up"}, {"267", "page.down"}, {"268", "home"},
            {"269", "end"}, {"280", "caps.lock"}, {"281", "scroll.lock"}, {"282", "num.lock"},
            {"283", "print.screen"}, {"284", "pause"}, {"340", "left.shift"}, {"341", "left.control"},
            {"342", "left.alt"}, {"343", "left.win"}, {"344", "right.shift"}, {"345", "right.control"},
            {"346", "right.alt"}, {"347", "right.win"}, {"348", "menu"},
            {"320", "keypad.0"}, {"321", "keypad.1"}, {"322", "keypad.2"}, {"323", "keypad.3"}, {"324", "keypad.4"},
            {"325", "keypad.5"}, {"326", "keypad.6"}, {"327", "keypad.7"}, {"328", "keypad.8"}, {"329", "keypad.9"},
            {"330", "keypad.decimal"}, {"331", "keypad.divide"}, {"332", "keypad.multiply"},
            {"333", "keypad.subtract"}, {"334", "keypad.add"}, {"335", "keypad.enter"}, {"336", "keypad.equal"},
        };
        for (String[] n : named) KEY_NAMES.put(Integer.parseInt(n[0]), n[1]);
        for (int i = 1; i <= 25; i++) KEY_NAMES.put(289 + i, "f" + i);
    }

    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    /** The key for a translation key such as "key.keyboard.f8"; unknown names throw. */
    public static class_306 method_15981(String translationKey) {
        for (class_307 type : class_307.values()) {
            String prefix = type.prefix + ".";
            if (!translationKey.startsWith(prefix)) continue;
            String name = translationKey.substring(prefix.length());
            if (type == class_307.field_1672) {
                switch (name) {
                    case "left": return type.method_1447(0);
                    case "right": return type.method_1447(1);
                    case "middle": return type.method_1447(2);
                    default: return type.method_1447(Integer.parseInt(name) - 1);
                }
            }
            if (type == class_307.field_1671) return type.method_1447(Integer.parseInt(name));
            for (Map.Entry<Integer, String> e : KEY_NAMES.entrySet()) {
                if (e.getValue().equals(name)) return type.method_1447(e.getKey());
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + translationKey);
    }

    /** Whether the key is held in the window. */
    public static boolean method_15987(long window, int code) {
        class_310 client = class_310.method_1551();
        // The held state comes from the client's window instead of GLFW, and is false for any
        // other handle or when there is no client.
        return client != null && client.method_22683().method_4490() == window && client.method_22683().isKeyHeld(code);
    }

    public static final class class_306 {
        private final class_307 type;
        private final int code;

        class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public int method_1444() {
            return code;
        }

        public String method_1441() {
            if (type == class_307.field_1672) {
                return switch (code) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (code + 1);
                };
            }
            if (type == class_307.field_1671) return "key.keyboard.scancode." + code;
            String name = KEY_NAMES.get(code);
            return name == null ? "key.keyboard.unknown" : "key.keyboard." + name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_306 k && k.type == type && k.code == code;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, code);
        }

        @Override
        public String toString() {
            return method_1441().toLowerCase(Locale.ROOT);
        }
    }

    public enum class_307 {
        field_1668("key.keyboard"),
        field_1671("key.keyboard.scancode"),
        field_1672("key.mouse");

        private final String prefix;

        class_307(String prefix) {
            this.prefix = prefix;
        }

        public class_306 method_1447(int code) {
            return new class_306(this, code);
        }
    }
}
