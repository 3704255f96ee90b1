/*
 * Stand-in for Minecraft's clickable widget: position, size, message, active/visible/alpha and focus.
 * The host renders it through method_48579, which draws its message centred (so that printing the
 * screen shows the label).
 */
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {

    public int field_22760;
    public int field_22761;
    protected int field_22758;
    protected int field_22759;
    private class_2561 field_22754;
    protected boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected float field_22765 = 1.0f;
    private boolean field_22767;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.field_22754 = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = mouseX >= field_22760 && mouseY >= field_22761
                && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
        method_48579(context, mouseX, mouseY, delta);
    }

    /**
     * This draws the message centred, whereas in Minecraft this method is abstract and each widget
     * draws itself.
     */
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        context.method_27534(font, field_22754, field_22760 + field_22758 / 2,
                field_22761 + (field_22759 - 8) / 2, field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public void method_25348(double mouseX, double mouseY) {}

    public void method_25357(double mouseX, double mouseY) {}

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound is played here, whereas Minecraft plays one before calling the click
        // handler.
        if (!field_22763 || !field_22764 || button != 0 || !method_25361(mouseX, mouseY)) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0) method_25357(mouseX, mouseY);
        return button == 0;
    }

    protected boolean method_25361(double mouseX, double mouseY) {
        return method_25405(mouseX, mouseY);
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= field_22760 && mouseY >= field_22761
                && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
    }

    /** Hovered or focused. */
    public boolean method_25367() {
        return field_22762 || field_22767;
    }

    public boolean method_37303() {
        return field_22763;
    }

    public class_2561 method_25369() {
        return field_22754;
    }

    public void method_25355(class_2561 message) {
        this.field_22754 = message;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public int method_55442() {
        return field_22760 + field_22758;
    }

    public int method_55443() {
        return field_22761 + field_22759;
    }

    public int method_46426() {
        return field_22760;
    }

    public int method_46427() {
        return field_22761;
    }

    @Override
    public void method_25365(boolean focused) {
        this.field_22767 = focused;
    }

    @Override
    public boolean method_25370() {
        return field_22767;
    }
}
