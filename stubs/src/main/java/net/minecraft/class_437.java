/*
 * Stand-in for Minecraft's screen. It holds its widgets (field_22791, painted) and input children
 * (field_22786), passes clicks, keys and characters to them, closes on Escape, and renders its
 * background then its widgets with the GUI graphics.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {

    protected final class_2561 field_22785;
    protected final List<class_364> field_22786 = new ArrayList<>();
    protected final List<class_339> field_22791 = new ArrayList<>();
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    /** Sets the screen up for the client and size, then (re)builds its widgets. */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37066();
        method_25426();
    }

    protected void method_25426() {}

    protected void method_37066() {
        field_22786.clear();
        field_22791.clear();
        focused = null;
    }

    /** Adds a widget that is painted and gets input. */
    protected <T extends class_339> T method_25411(T widget) {
        field_22791.add(widget);
        field_22786.add(widget);
        return widget;
    }

    protected <T extends class_339> T method_37063(T widget) {
        return method_25411(widget);
    }

    public List<? extends class_364> method_25396() {
        return field_22786;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (int i = 0; i < field_22791.size(); i++) field_22791.get(i).method_25394(context, mouseX, mouseY, delta);
    }

    /** The background: the panorama out of a world, blur and darkening in one. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787 == null || field_22787.field_1687 == null) {
            method_57728(context, delta);
        }
        method_57734(context);
        method_57736(context, 0, 0, field_22789, field_22790);
    }

    /**
     * Draws no panorama here, where the game paints its rotating title panorama.
     */
    protected void method_57728(class_332 context, float delta) {}

    /**
     * Applies no blur, unlike the game, which blurs what lies behind the screen.
     */
    protected void method_57734(class_332 context) {}

    protected void method_57736(class_332 context, int x, int y, int width, int height) {
        // A flat half-transparent black fill, where the game tiles a menu background texture.
        context.method_25294(x, y, x + width, y + height, 0x80000000);
    }

    /** The older dirt background: the host never calls it. */
    public void method_25434(int vOffset) {}

    public void method_25393() {}

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(field_22786)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        dragging = false;
        return focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        return focused != null && dragging && focused.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        if (focused != null && focused.method_25404(keyCode, scanCode, modifiers)) return true;
        // Only Tab moves focus here, with Shift going back; the game's screen also moves focus
        // with the arrow keys.
        if (keyCode == 258) {
            cycleFocus((modifiers & 1) != 0);
            return true;
        }
        return false;
    }

    private void cycleFocus(boolean back) {
        List<class_364> order = new ArrayList<>();
        for (class_364 c : field_22786) {
            if (!(c instanceof class_339 w) || (w.field_22764 && w.field_22763)) order.add(c);
        }
        if (order.isEmpty()) return;
        int i = order.indexOf(focused);
        int next = i < 0 ? (back ? order.size() - 1 : 0) : Math.floorMod(i + (back ? -1 : 1), order.size());
        method_25395(order.get(next));
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
