/*
 * Stand-in for Minecraft's text field: editable text with a length limit and a change listener; it
 * takes characters and Backspace while focused, and draws its text.
 */
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {

    private final class_327 field_2105;
    private String field_2092 = "";
    private int field_2108 = 32;
    private Consumer<String> field_2088;
    private String field_24251;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.field_2105 = font;
    }

    public String method_1882() {
        return field_2092;
    }

    public void method_1852(String text) {
        field_2092 = text.length() > field_2108 ? text.substring(0, field_2108) : text;
        if (field_2088 != null) field_2088.accept(field_2092);
    }

    public void method_1880(int max) {
        field_2108 = max;
        if (field_2092.length() > max) method_1852(field_2092.substring(0, max));
    }

    public void method_1863(Consumer<String> listener) {
        field_2088 = listener;
    }

    /** A grey suggestion shown after the text. */
    public void method_1887(String suggestion) {
        field_24251 = suggestion;
    }

    public void method_1867(String text) {
        // The text is always appended at the end, whereas Minecraft inserts at the cursor and
        // replaces any selection.
        method_1852(field_2092 + text);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Only focus and control characters are checked, whereas Minecraft also needs the field to
        // be active and uses its own valid-character test.
        if (!method_25370() || chr < 32 || chr == 127) return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) return false;
        // Backspace is the only key handled, whereas Minecraft also handles cursor movement,
        // Delete, selection and clipboard keys.
        if (keyCode == 259 && !field_2092.isEmpty()) {
            method_1852(field_2092.substring(0, field_2092.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean inside = method_25405(mouseX, mouseY);
        method_25365(inside);
        return inside;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(field_22760, field_22761, field_22760 + field_22758, field_22761 + field_22759, 0xFF000000);
        int end = context.method_51433(field_2105, field_2092 + (method_25370() ? "_" : ""), field_22760 + 4,
                field_22761 + (field_22759 - 8) / 2, 0xFFE0E0E0, true);
        if (field_24251 != null && !field_24251.isEmpty()) {
            context.method_51433(field_2105, field_24251, end, field_22761 + (field_22759 - 8) / 2, 0xFF808080, true);
        }
    }
}
