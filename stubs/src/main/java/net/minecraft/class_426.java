/* Stand-in for Minecraft's language screen: the languages the class path has, and Done. */
package net.minecraft;

public class class_426 extends class_437 {

    private final class_437 parent;
    private final class_315 options;

    public class_426(class_437 parent, class_315 options) {
        super(class_2561.method_43471("options.language.title"));
        this.parent = parent;
        this.options = options;
    }

    @Override
    protected void method_25426() {
        // One fixed language, with its code written straight into the options; the game lists
        // every loaded language and reloads resources when a change is applied.
        method_25411(new class_4185(field_22789 / 2 - 100, field_22790 / 2 - 24, 200, 20,
                class_2561.method_43470("English (US)"), b -> options.field_1883 = "en_us"));
        method_25411(new class_4185(field_22789 / 2 - 100, field_22790 - 38, 200, 20,
                class_2561.method_43471("gui.done"), b -> method_25419()));
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFFFF);
    }
}
