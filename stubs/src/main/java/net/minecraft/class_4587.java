/*
 * Stand-in for Minecraft's matrix stack: pushes and pops 2D translations, scales and rotations, so that
 * text positions drawn under a transform come out where they would show.
 */
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {

    /** An affine 2D transform: x' = a*x + c*y + tx, y' = b*x + d*y + ty. */
    private static final class Entry {
        double a = 1, b, c, d = 1, tx, ty;

        Entry copy() {
            Entry e = new Entry();
            e.a = a; e.b = b; e.c = c; e.d = d; e.tx = tx; e.ty = ty;
            return e;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();

    public class_4587() {
        stack.push(new Entry());
    }

    public void method_22903() {
        stack.push(stack.peek().copy());
    }

    public void method_22909() {
        if (stack.size() > 1) stack.pop();
    }

    public void method_46416(float x, float y, float z) {
        method_22904(x, y, z);
    }

    /**
     * Only x and y move the transform, and z is dropped; the game's matrix stack keeps a full 3D
     * matrix and also translates along z.
     */
    public void method_22904(double x, double y, double z) {
        Entry e = stack.peek();
        e.tx += e.a * x + e.c * y;
        e.ty += e.b * x + e.d * y;
    }

    /** Rotates about the screen's z axis, in radians. */
    public void rotateZ(float radians) {
        Entry e = stack.peek();
        double cos = Math.cos(radians), sin = Math.sin(radians);
        double a = e.a * cos + e.c * sin, b = e.b * cos + e.d * sin;
        double c = -e.a * sin + e.c * cos, d = -e.b * sin + e.d * cos;
        e.a = a; e.b = b; e.c = c; e.d = d;
    }

    float[] transform(float x, float y) {
        Entry e = stack.peek();
        return new float[] {(float) (e.a * x + e.c * y + e.tx), (float) (e.b * x + e.d * y + e.ty)};
    }
}
