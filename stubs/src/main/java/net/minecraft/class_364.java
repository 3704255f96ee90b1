/*
 * Stand-in for Minecraft's GUI element: mouse, key and character input, and focus. Every method does
 * nothing unless a widget or screen overrides it.
 */
package net.minecraft;

public interface class_364 {

    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        return false;
    }

    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    default boolean method_25405(double mouseX, double mouseY) {
        return false;
    }

    /**
     * Focus is not stored by default here, whereas Minecraft leaves both focus methods abstract.
     */
    default void method_25365(boolean focused) {}

    default boolean method_25370() {
        return false;
    }
}
