/*
 * Stand-in for Minecraft's entry list widget: rows of a fixed height between a top and a bottom, a
 * selected row, a list background and separators; the host renders it with method_48579 and passes
 * clicks with method_25402(double, double, int). The older render form exists for old-style hooks.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_350<E extends class_350.class_351<E>> extends class_339 {

    protected final class_310 field_22740;
    protected final int field_22741;
    protected int field_19088;
    protected int field_19087;
    protected int field_19085;
    protected int field_19086;
    private final List<E> field_22739 = new ArrayList<>();
    private E field_22742;

    public class_350(class_310 client, int width, int height, int top, int itemHeight) {
        super(0, top, width, height, class_2561.method_43473());
        this.field_22740 = client;
        this.field_22741 = itemHeight;
        this.field_19088 = 0;
        this.field_19087 = width;
        this.field_19085 = top;
        this.field_19086 = top + height;
    }

    public List<E> method_25396() {
        return field_22739;
    }

    protected int method_25321(E entry) {
        field_22739.add(entry);
        return field_22739.size() - 1;
    }

    protected void method_25339() {
        field_22739.clear();
        field_22742 = null;
    }

    public E method_25334() {
        return field_22742;
    }

    public void method_25313(E entry) {
        field_22742 = entry;
    }

    public int method_25322() {
        return 220;
    }

    protected int method_25342() {
        return field_19088 + (field_19087 - field_19088) / 2 - method_25322() / 2 + 2;
    }

    /**
     * No scroll amount or header height is applied, whereas Minecraft subtracts the scroll amount
     * and adds the header height.
     */
    protected int method_25337(int index) {
        return field_19085 + 4 + index * field_22741;
    }

    protected int method_25319(int index) {
        return method_25337(index) + field_22741;
    }

    protected E entryAt(double mouseX, double mouseY) {
        int left = method_25342();
        if (mouseX < left || mouseX > left + method_25322() || mouseY < field_19085 || mouseY > field_19086) return null;
        int index = (int) Math.floor((mouseY - field_19085 - 4) / field_22741);
        return index >= 0 && index < field_22739.size() ? field_22739.get(index) : null;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        method_57715(context);
        int left = method_25342();
        int width = method_25322();
        for (int i = 0; i < field_22739.size(); i++) {
            int top = method_25337(i);
            // Rows that do not fit are simply not drawn, because this list cannot scroll, unlike
            // Minecraft's.
            if (top + field_22741 > field_19086) break;
            E entry = field_22739.get(i);
            if (entry == field_22742) method_44398(context, entry, 0xFFFFFFFF);
            boolean hovered = mouseX >= left && mouseX < left + width && mouseY >= top && mouseY < top + field_22741;
            entry.method_25343(context, i, top, left, width, field_22741 - 4, mouseX, mouseY, hovered, delta);
        }
        method_57713(context);
    }

    protected void method_44398(class_332 context, E entry, int color) {
        int top = method_25337(field_22739.indexOf(entry));
        int left = method_25342();
        context.method_25294(left - 2, top - 2, left + method_25322() - 2, top + field_22741 - 2, color);
        context.method_25294(left - 1, top - 1, left + method_25322() - 3, top + field_22741 - 3, 0xFF000000);
    }

    /**
     * Both background and separator hooks draw nothing here, whereas Minecraft draws textures for
     * them.
     */
    protected void method_57715(class_332 context) {}

    protected void method_57713(class_332 context) {}

    /** The older render form. */
    public void method_25394(class_4587 matrices, int mouseX, int mouseY, float delta) {}

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        E entry = entryAt(mouseX, mouseY);
        if (entry == null) return false;
        if (entry.method_25402(mouseX, mouseY, button)) {
            method_25313(entry);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseY >= field_19085 && mouseY <= field_19086 && mouseX >= field_19088 && mouseX <= field_19087;
    }

    public abstract static class class_351<E extends class_351<E>> implements class_364 {

        /** Renders the row (the form the host calls). */
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                int mouseX, int mouseY, boolean hovered, float tickDelta) {}

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // This returns true, so any click on a row selects it, whereas Minecraft's default
            // answers false.
            return true;
        }
    }
}
