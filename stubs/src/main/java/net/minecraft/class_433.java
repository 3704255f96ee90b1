/* Stand-in for Minecraft's pause menu: back to the game, options, and disconnect. */
package net.minecraft;

public class class_433 extends class_437 {

    private final boolean field_19319;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
        this.field_19319 = showMenu;
    }

    @Override
    protected void method_25426() {
        if (!field_19319) return;
        // Only three buttons here; the game's pause menu also has advancements, statistics, LAN
        // and feedback entries.
        int x = field_22789 / 2 - 102;
        int y = field_22790 / 4 + 8;
        method_25411(new class_4185(x, y + 24, 204, 20, class_2561.method_43471("menu.returnToGame"),
                b -> field_22787.method_1507(null)));
        method_25411(new class_4185(x, y + 96, 204, 20, class_2561.method_43471("menu.options"),
                b -> field_22787.method_1507(new class_429(this, field_22787.field_1690))));
        method_25411(new class_4185(x, y + 120, 204, 20, class_2561.method_43471("menu.disconnect"),
                b -> field_22787.method_18096(new class_442())));
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
    }
}
