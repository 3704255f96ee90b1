/*
 * Stand-in for Minecraft's key binding: a named binding on a key, pressed and released by the
 * keyboard handler while no screen is open; method_1436 counts presses, method_1434 tells whether it
 * is held.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {

    private static final Map<String, class_304> field_1657 = new HashMap<>();
    private static final Map<class_3675.class_306, class_304> field_1658 = new HashMap<>();

    private final String field_1660;
    private class_3675.class_306 field_1655;
    private boolean field_1653;
    private int field_1661;

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.field_1660 = translationKey;
        this.field_1655 = type.method_1447(code);
        field_1657.put(translationKey, this);
        field_1658.put(field_1655, this);
    }

    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = field_1658.get(key);
        if (binding != null) binding.field_1661++;
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 binding = field_1658.get(key);
        if (binding != null) binding.method_23481(pressed);
    }

    /** Rebuilds the key-to-binding table after bindings change. */
    public static void method_1426() {
        field_1658.clear();
        for (class_304 binding : field_1657.values()) field_1658.put(binding.field_1655, binding);
    }

    /** Whether a press is waiting; takes one. */
    public boolean method_1436() {
        if (field_1661 == 0) return false;
        field_1661--;
        return true;
    }

    public boolean method_1434() {
        return field_1653;
    }

    public void method_23481(boolean pressed) {
        field_1653 = pressed;
    }

    public String method_1431() {
        return field_1660;
    }

    /** The translation key of the bound key, such as "key.keyboard.f8". */
    public String method_1428() {
        return field_1655.method_1441();
    }

    public boolean method_1417(int keyCode, int scanCode) {
        // This stub compares codes only, so a mouse binding whose code matches also matches;
        // Minecraft also requires the bound key to be a scancode or keyboard key.
        return keyCode == -1 ? field_1655.method_1444() == scanCode : field_1655.method_1444() == keyCode;
    }
}
