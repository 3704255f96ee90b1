/* Stand-in for Minecraft's multiplayer server list widget: one row per server entry. */
package net.minecraft;

import java.util.List;

public class class_4267 extends class_9017<class_4267.class_504> {

    private final class_500 field_19109;

    public class_4267(class_500 screen, class_310 client, int width, int height, int top, int itemHeight) {
        super(client, width, height, top, itemHeight);
        this.field_19109 = screen;
    }

    public void method_20125(List<class_642> servers) {
        method_25339();
        for (class_642 server : servers) method_25321(new class_4270(field_19109, server));
    }

    public abstract static class class_504 extends class_350.class_351<class_504> {
    }

    public class class_4270 extends class_504 {

        private final class_500 field_19118;
        private final class_310 field_19119;
        private final class_642 field_19120;

        protected class_4270(class_500 screen, class_642 server) {
            this.field_19118 = screen;
            this.field_19119 = class_310.method_1551();
            this.field_19120 = server;
        }

        public class_642 method_20133() {
            return field_19120;
        }

        @Override
        public void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                int mouseX, int mouseY, boolean hovered, float tickDelta) {
            if (field_19120.method_55825() == class_642.class_9083.field_47879) field_19118.ping(field_19120);
            class_327 font = field_19119.field_1772;
            // Only the name and label are drawn; the game's entry also shows the icon, player
            // count and ping bars.
            context.method_51433(font, field_19120.field_3752, x + 35, y + 1, 0xFFFFFFFF, false);
            context.method_51439(font, field_19120.field_3757, x + 35, y + 12, 0xFF808080, false);
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            field_19118.method_2531(this);
            return true;
        }
    }
}
