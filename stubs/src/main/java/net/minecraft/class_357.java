/*
 * Stand-in for Minecraft's slider: a value from 0 to 1 set by clicking or dragging. Its widget paint
 * draws the bar and the handle as sprites (method_52707), then the message.
 */
package net.minecraft;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public abstract class class_357 extends class_339 {

    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int color = ((int) (field_22765 * 255) << 24) | 0xFFFFFF;
        // The plain bar and handle sprites are always used, whereas Minecraft switches to
        // highlighted ones when hovered or focused.
        context.method_52707(RenderPipeline.GUI_TEXTURED, class_2960.method_60656("widget/slider"),
                field_22760, field_22761, field_22758, field_22759, color);
        context.method_52707(RenderPipeline.GUI_TEXTURED, class_2960.method_60656("widget/slider_handle"),
                field_22760 + (int) (field_22753 * (field_22758 - 8)), field_22761, 8, field_22759, color);
        super.method_48579(context, mouseX, mouseY, delta);
    }

    private void setFromMouse(double mouseX) {
        double v = Math.max(0.0, Math.min(1.0, (mouseX - (field_22760 + 4)) / (field_22758 - 8)));
        if (v != field_22753) {
            field_22753 = v;
            method_25344();
        }
        method_25346();
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setFromMouse(mouseX);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        setFromMouse(mouseX);
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 263 || keyCode == 262) {
            double step = keyCode == 263 ? -1.0 : 1.0;
            field_22753 = Math.max(0.0, Math.min(1.0, field_22753 + step / (field_22758 - 8)));
            method_25344();
            method_25346();
            return true;
        }
        return false;
    }
}
