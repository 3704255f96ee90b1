/*
 * Stand-in for Minecraft's player model: head, body, arms and legs, and their outer-layer parts
 * (hat, jacket, sleeves, pants), each a model part of the right pivot.
 */
package net.minecraft;

public class class_591<T extends class_1309> extends class_583<T> {

    public final class_630 field_3398;
    public final class_630 field_3394;
    public final class_630 field_3391;
    public final class_630 field_3401;
    public final class_630 field_27433;
    public final class_630 field_3390;
    public final class_630 field_3392;
    public final class_630 field_3397;
    public final class_630 field_3483;
    public final class_630 field_3484;
    public final class_630 field_3486;
    public final class_630 field_3482;
    public final class_630 field_3479;
    private final boolean field_3480;

    public class_591(class_630 root, boolean slim) {
        super(root);
        this.field_3480 = slim;
        field_3398 = part(root, "head", 0, 0, 0);
        field_3394 = part(field_3398, "hat", 0, 0, 0);
        field_3391 = part(root, "body", 0, 0, 0);
        field_3483 = part(field_3391, "jacket", 0, 0, 0);
        field_3401 = part(root, "right_arm", -5, slim ? 2.5f : 2, 0);
        field_3486 = part(field_3401, "right_sleeve", 0, 0, 0);
        field_27433 = part(root, "left_arm", 5, slim ? 2.5f : 2, 0);
        field_3390 = field_27433;
        field_3484 = part(field_27433, "left_sleeve", 0, 0, 0);
        field_3392 = part(root, "right_leg", -1.9f, 12, 0);
        field_3479 = part(field_3392, "right_pants", 0, 0, 0);
        field_3397 = part(root, "left_leg", 1.9f, 12, 0);
        field_3482 = part(field_3397, "left_pants", 0, 0, 0);
    }

    public class_591(boolean slim) {
        this(new class_630(64, 64, 0, 0), slim);
    }

    private static class_630 part(class_630 parent, String name, float x, float y, float z) {
        // Parts get no cuboids here, whereas Minecraft's player model gives each part its boxes.
        class_630 p = new class_630(64, 64, 0, 0);
        p.method_2851(x, y, z);
        parent.method_2845(p);
        return p;
    }

    @Override
    public void method_63514() {
        for (class_630 p : new class_630[] {field_3398, field_3391, field_3401, field_27433, field_3392, field_3397}) {
            p.field_3654 = 0;
            p.field_3675 = 0;
            p.field_3674 = 0;
        }
        field_3398.method_2851(0, 0, 0);
        field_3391.method_2851(0, 0, 0);
        field_3401.method_2851(-5, field_3480 ? 2.5f : 2, 0);
        field_27433.method_2851(5, field_3480 ? 2.5f : 2, 0);
        field_3392.method_2851(-1.9f, 12, 0);
        field_3397.method_2851(1.9f, 12, 0);
    }

    @Override
    public void method_17087(T entity, float limbAngle, float limbDistance, float animationProgress, float headYaw, float headPitch) {
        // Only the head follows yaw and pitch; limb angle and distance are ignored, whereas
        // Minecraft swings the arms and legs with them.
        method_63514();
        field_3398.field_3675 = headYaw * ((float) Math.PI / 180f);
        field_3398.field_3654 = headPitch * ((float) Math.PI / 180f);
    }
}
