/* Stand-in for Minecraft's block position. */
package net.minecraft;

public class class_2338 {

    public final int x;
    public final int y;
    public final int z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
