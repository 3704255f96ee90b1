/* Stand-in for Minecraft's disconnected screen: a title, the reason and a way back. */
package net.minecraft;

public class class_419 extends class_437 {

    private final class_437 field_2456;
    private final class_2561 field_2457;

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        this.field_2456 = parent;
        this.field_2457 = reason;
    }

    @Override
    protected void method_25426() {
        method_25411(new class_4185(field_22789 / 2 - 100, field_22790 / 2 + 40, 200, 20,
                class_2561.method_43471("gui.back"), b -> field_22787.method_1507(field_2456)));
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 30, 0xFFAAAAAA);
        int y = field_22790 / 2 - 10;
        for (class_5481 line : field_22793.method_1728(field_2457, field_22789 - 50)) {
            context.method_27534(field_22793, class_2561.method_43470(line.getString()), field_22789 / 2, y, 0xFFFFFFFF);
            y += 9;
        }
    }
}
