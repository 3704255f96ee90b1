/*
 * Stand-in for Minecraft's model part: pivot, rotation, visibility, cuboids and children. Drawing
 * draws nothing; the transform and the parts are plain state.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_630 {

    /** A box of the part, in model pixels. */
    public record Cuboid(float x, float y, float z, float sizeX, float sizeY, float sizeZ, float inflate, boolean mirror, int u, int v) {}

    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public boolean field_3665 = true;
    public boolean field_3666;
    private int u;
    private int v;
    public final List<Cuboid> cuboids = new ArrayList<>();
    public final List<class_630> children = new ArrayList<>();

    public class_630(int textureWidth, int textureHeight, int u, int v) {
        this.u = u;
        this.v = v;
    }

    public void method_2851(float x, float y, float z) {
        field_3657 = x;
        field_3656 = y;
        field_3655 = z;
    }

    public class_630 method_2850(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public class_630 method_2849(float x, float y, float z, float sizeX, float sizeY, float sizeZ, float inflate, boolean mirror) {
        cuboids.add(new Cuboid(x, y, z, sizeX, sizeY, sizeZ, inflate, mirror, u, v));
        return this;
    }

    public void method_2845(class_630 child) {
        children.add(child);
    }

    /** Copies the pivot and the rotation of another part. */
    public void method_17138(class_630 other) {
        field_3654 = other.field_3654;
        field_3675 = other.field_3675;
        field_3674 = other.field_3674;
        field_3657 = other.field_3657;
        field_3656 = other.field_3656;
        field_3655 = other.field_3655;
    }

    /** Applies the part's pivot (in 1/16 block) to the pose stack. */
    public void method_22703(class_4587 matrices) {
        matrices.method_22904(field_3657 / 16.0f, field_3656 / 16.0f, field_3655 / 16.0f);
        // Only the roll turns the stack; Minecraft also applies pitch and yaw (and the part's
        // scale), so those leave no trace here.
        if (field_3674 != 0) matrices.rotateZ(field_3674);
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        if (!field_3665) return;
        matrices.method_22903();
        method_22703(matrices);
        // No cuboid is drawn and children are only visited, while Minecraft emits each cuboid's
        // vertices to the consumer.
        for (class_630 child : children) child.method_22698(matrices, vertices, light, overlay);
        matrices.method_22909();
    }
}
