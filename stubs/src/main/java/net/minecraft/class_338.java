/*
 * Stand-in for Minecraft's chat HUD: messages are wrapped into visible lines (newest first) and drawn
 * bottom-up with the GUI graphics.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_338 {

    private final class_310 field_2062;
    private final List<class_303<class_5481>> field_2064 = new ArrayList<>();

    public class_338(class_310 client) {
        this.field_2062 = client;
    }

    public void method_1812(class_2561 message) {
        method_1815(message, 0, field_2062.field_1705.method_1738(), false);
    }

    /** Adds a message: wrapped into visible lines. */
    private void method_1815(class_2561 message, int id, int tick, boolean refresh) {
        // Lines are wrapped at a fixed 320 pixels, whereas Minecraft takes the width from the chat
        // options.
        for (class_5481 line : field_2062.field_1772.method_1728(message, 320)) {
            field_2064.add(0, new class_303<>(tick, line, id));
        }
        while (field_2064.size() > 100) field_2064.remove(field_2064.size() - 1);
    }

    /** Draws the visible lines, newest at the bottom (GUI graphics form, called by the host). */
    public void method_1805(class_332 context, int tick) {
        class_4587 matrices = context.method_51448();
        int y = context.method_51443() - 40;
        // At most 10 lines are shown, with no fading, whereas Minecraft takes the line count from
        // the chat height option and fades old lines.
        int shown = Math.min(10, field_2064.size());
        for (int i = 0; i < shown; i++) {
            class_303<class_5481> line = field_2064.get(i);
            field_2062.field_1772.method_27517(matrices, line.method_1412(), 2f, (float) (y - i * 9), 0xFFFFFFFF);
        }
    }
}
