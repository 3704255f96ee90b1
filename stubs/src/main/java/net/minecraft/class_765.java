/*
 * Stand-in for Minecraft's lightmap: a 16x16 image uploaded to a texture. Each tick marks it dirty; an
 * update recomputes a plain light ramp (darker with less block and sky light).
 */
package net.minecraft;

public class class_765 {

    private final class_1043 field_4138;
    private final class_1011 field_4133;
    private boolean field_4135 = true;

    public class_765() {
        this.field_4138 = new class_1043(16, 16, false);
        this.field_4133 = field_4138.method_4525();
    }

    public void method_3314() {
        field_4135 = true;
    }

    /**
     * tickDelta is ignored; Minecraft uses it along with sky light, flicker, gamma and night
     * vision.
     */
    public void method_3313(float tickDelta) {
        if (!field_4135) return;
        field_4135 = false;
        for (int sky = 0; sky < 16; sky++) {
            for (int block = 0; block < 16; block++) {
                int v = Math.max(sky, block) * 255 / 15 * 3 / 4 + 16;
                field_4133.method_4305(block, sky, 0xFF000000 | v << 16 | v << 8 | v);
            }
        }
        field_4138.method_4524();
    }

    public class_1011 image() {
        return field_4133;
    }
}
