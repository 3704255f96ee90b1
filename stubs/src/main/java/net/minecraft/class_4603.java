/*
 * Stand-in for Minecraft's in-game overlay renderer: the fire overlay (while the player burns) and the
 * underwater overlay (while submerged in water). Nothing is drawn; the height the fire overlay would be
 * drawn at and whether the underwater overlay was drawn are kept.
 */
package net.minecraft;

public final class class_4603 {

    /** The vertical offset the fire overlay was last drawn at. */
    public static float lastFireY = Float.NaN;
    /** Whether the underwater overlay was drawn in the last frame. */
    public static boolean underwaterDrawn;

    private class_4603() {}

    public static void method_23067(class_310 client, class_4587 matrices) {
        underwaterDrawn = false;
        lastFireY = Float.NaN;
        if (client.field_1724 == null) return;
        if (client.field_1724.method_5809()) method_23070(client, matrices);
        if (client.field_1724.submersion == class_5636.field_27886) method_23069(client, matrices);
    }

    private static void method_23070(class_310 client, class_4587 matrices) {
        matrices.method_22903();
        // Only the vertical -0.3 shift is applied; Minecraft also moves each of its two fire
        // sprites sideways.
        matrices.method_22904(0.0, -0.3, 0.0);
        lastFireY = matrices.transform(0, 0)[1];
        matrices.method_22909();
    }

    private static void method_23069(class_310 client, class_4587 matrices) {
        underwaterDrawn = true;
    }
}
