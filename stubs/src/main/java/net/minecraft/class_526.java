/* Stand-in for Minecraft's world selection: one plain world to play, and back. */
package net.minecraft;

public class class_526 extends class_437 {

    protected final class_437 field_3221;

    public class_526(class_437 parent) {
        super(class_2561.method_43471("selectWorld.title"));
        this.field_3221 = parent;
    }

    @Override
    protected void method_25426() {
        // Unlike Minecraft, which lists the saved worlds to choose from, one button joins a plain
        // world straight away.
        method_25411(new class_4185(field_22789 / 2 - 100, field_22790 / 2 - 24, 200, 20,
                class_2561.method_43471("selectWorld.select"), b -> field_22787.joinPlainWorld(null)));
        method_25411(new class_4185(field_22789 / 2 - 100, field_22790 / 2 + 4, 200, 20,
                class_2561.method_43471("gui.back"), b -> method_25419()));
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(field_3221);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFFFF);
    }
}
