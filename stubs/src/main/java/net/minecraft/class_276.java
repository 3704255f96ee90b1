/* Stand-in for Minecraft's framebuffer: its size, and the RGBA colour it holds (blank). */
package net.minecraft;

public class class_276 {

    public int field_1482;
    public int field_1481;

    /**
     * No GPU texture or buffer is made here, unlike Minecraft, which allocates them for the size.
     */
    public class_276(int width, int height) {
        this.field_1482 = width;
        this.field_1481 = height;
    }
}
