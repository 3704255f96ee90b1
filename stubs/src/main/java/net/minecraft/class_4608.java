/* Stand-in for Minecraft's overlay texture coordinates. */
package net.minecraft;

public final class class_4608 {

    public static final int field_21444 = method_23625(0, false);

    private class_4608() {}

    public static int method_23625(int u, boolean hurt) {
        return u | (hurt ? 3 : 10) << 16;
    }
}
