/* Stand-in for Minecraft's title screen: singleplayer, multiplayer, options, language and quit. */
package net.minecraft;

public class class_442 extends class_437 {

    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    protected void method_25426() {
        // Five buttons only; the game's title screen also has an accessibility button and draws
        // the logo and splash text.
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        method_25411(new class_4185(x, y, 200, 20, class_2561.method_43471("menu.singleplayer"),
                b -> field_22787.method_1507(new class_526(this))));
        method_25411(new class_4185(x, y + 24, 200, 20, class_2561.method_43471("menu.multiplayer"),
                b -> field_22787.method_1507(new class_500(this))));
        method_25411(new class_4185(x, y + 72, 98, 20, class_2561.method_43471("menu.options"),
                b -> field_22787.method_1507(new class_429(this, field_22787.field_1690))));
        method_25411(new class_4185(x + 102, y + 72, 98, 20, class_2561.method_43471("menu.quit"),
                b -> field_22787.method_1592()));
        method_25411(new class_4185(x - 24, y + 72, 20, 20, class_2561.method_43471("options.language"),
                b -> field_22787.method_1507(new class_426(this, field_22787.field_1690))));
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_51433(field_22793, "Minecraft " + class_155.method_16673().getName(), 2, field_22790 - 10, 0xFFFFFFFF, true);
    }
}
