/*
 * Stand-in for Minecraft's game renderer. In a world it updates the lightmap, works out the field of view
 * (method_3196), sets up the fog and draws the overlays, then the HUD unless hidden; the current screen
 * is rendered last. Nothing is drawn for real.
 */
package net.minecraft;

public class class_757 {

    private final class_310 field_4015;
    private final class_4184 field_18765 = new class_4184();
    private final class_765 field_4026 = new class_765();
    /** The field of view of the last rendered frame. */
    public double lastFov;

    public class_757(class_310 client) {
        this.field_4015 = client;
    }

    public class_765 method_22974() {
        return field_4026;
    }

    /** The field of view for this frame, in degrees. */
    public double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        // Minecraft further scales this by the movement FOV multiplier and narrows it underwater
        // or when dying; none of that happens here.
        return changingFov ? field_4015.field_1690.method_41808() : 70.0;
    }

    public void method_3192(class_332 context, float tickDelta, boolean tick) {
        class_310 client = field_4015;
        int mouseX = (int) client.field_1729.guiX();
        int mouseY = (int) client.field_1729.guiY();
        if (client.field_1687 != null && client.field_1724 != null) {
            field_18765.update(client.field_1724);
            field_4026.method_3314();
            field_4026.method_3313(tickDelta);
            lastFov = method_3196(field_18765, tickDelta, true);
            class_758.method_3211(field_18765, class_758.class_4596.field_20946, 256f, false, tickDelta);
            class_4603.method_23067(client, new class_4587());
            if (!client.field_1690.field_1842) client.field_1705.method_1753(context, tickDelta);
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25394(context, mouseX, mouseY, tickDelta);
        }
    }
}
