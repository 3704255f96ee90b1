/*
 * Stand-in for Minecraft's mouse handler: the GLFW button and cursor callbacks, scaled from window
 * pixels to GUI coordinates and passed to the current screen.
 */
package net.minecraft;

public class class_312 {

    private final class_310 field_1779;
    private double field_1795;
    private double field_1794;
    private int field_1780 = -1;

    public class_312(class_310 client) {
        this.field_1779 = client;
    }

    double guiX() {
        class_1041 w = field_1779.method_22683();
        return field_1795 * w.method_4486() / w.method_4480();
    }

    double guiY() {
        class_1041 w = field_1779.method_22683();
        return field_1794 * w.method_4502() / w.method_4507();
    }

    /** GLFW mouse button callback: action 1 press, 0 release. */
    public void method_1601(long window, int button, int action, int mods) {
        if (window != field_1779.method_22683().method_4490()) return;
        class_437 screen = field_1779.field_1755;
        if (action == 1) field_1780 = button;
        else if (field_1780 == button) field_1780 = -1;
        // With no screen open, this stub presses no mouse key binding, unlike Minecraft, which
        // presses bindings such as attack and use from the button.
        if (screen == null) return;
        if (action == 1) screen.method_25402(guiX(), guiY(), button);
        else screen.method_25406(guiX(), guiY(), button);
    }

    /** GLFW cursor position callback, in window pixels. */
    public void method_1600(long window, double x, double y) {
        if (window != field_1779.method_22683().method_4490()) return;
        double oldX = guiX();
        double oldY = guiY();
        field_1795 = x;
        field_1794 = y;
        class_437 screen = field_1779.field_1755;
        if (screen != null && field_1780 != -1) {
            screen.method_25403(guiX(), guiY(), field_1780, guiX() - oldX, guiY() - oldY);
        }
    }

    /** The cursor in window pixels. */
    public double method_1603() {
        return field_1795;
    }

    public double method_1604() {
        return field_1794;
    }
}
