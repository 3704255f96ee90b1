/*
 * Stand-in for Minecraft's keyboard handler: the GLFW key and character callbacks. A key goes to the
 * current screen; with no screen open it presses and releases the key bindings, and Escape opens the
 * pause menu in a world.
 */
package net.minecraft;

public class class_309 {

    private final class_310 field_1678;

    public class_309(class_310 client) {
        this.field_1678 = client;
    }

    /** GLFW key callback: action 1 press, 0 release, 2 repeat. */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (window != field_1678.method_22683().method_4490()) return;
        field_1678.method_22683().setKeyHeld(key, action != 0);
        class_3675.class_306 input = class_3675.method_15985(key, scancode);
        class_437 screen = field_1678.field_1755;
        if (screen != null) {
            if (action != 0) {
                screen.method_25404(key, scancode, modifiers);
            } else {
                screen.method_16803(key, scancode, modifiers);
            }
            if (action == 0) class_304.method_1416(input, false);
            return;
        }
        if (action == 0) {
            class_304.method_1416(input, false);
            return;
        }
        if (key == 256 && field_1678.field_1687 != null) {
            field_1678.method_1507(new class_433(true));
            return;
        }
        if (key == 290) {
            field_1678.field_1690.field_1842 = !field_1678.field_1690.field_1842;
        }
        class_304.method_1416(input, true);
        if (action == 1) class_304.method_1420(input);
    }

    /** GLFW character callback. */
    public void method_1457(long window, int codePoint, int modifiers) {
        if (window != field_1678.method_22683().method_4490()) return;
        class_437 screen = field_1678.field_1755;
        if (screen == null) return;
        if (Character.charCount(codePoint) == 1) {
            screen.method_25400((char) codePoint, modifiers);
        } else {
            for (char c : Character.toChars(codePoint)) screen.method_25400(c, modifiers);
        }
    }
}
