/* Stand-in for Minecraft's options screen: the field of view and Done. */
package net.minecraft;

public class class_429 extends class_437 {

    private final class_437 field_21335;
    private final class_315 field_21336;

    public class_429(class_437 parent, class_315 options) {
        super(class_2561.method_43471("options.title"));
        this.field_21335 = parent;
        this.field_21336 = options;
    }

    @Override
    protected void method_25426() {
        // Only the field of view is offered here; the game's options screen has many more
        // settings.
        method_25411(new class_357(field_22789 / 2 - 155, field_22790 / 6, 150, 20,
                class_2561.method_43469("options.fov.value", field_21336.field_1826), (field_21336.field_1826 - 30) / 80.0) {
            @Override
            protected void method_25346() {
                method_25355(class_2561.method_43469("options.fov.value", field_21336.field_1826));
            }

            @Override
            protected void method_25344() {
                field_21336.field_1826 = (int) Math.round(30 + field_22753 * 80);
            }
        });
        method_25411(new class_4185(field_22789 / 2 - 100, field_22790 / 6 + 168, 200, 20,
                class_2561.method_43471("gui.done"), b -> method_25419()));
    }

    @Override
    public void method_25419() {
        // Goes back without writing the options to disk, which the game's options screen does when
        // it closes.
        field_22787.method_1507(field_21335);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 15, 0xFFFFFFFF);
    }
}
