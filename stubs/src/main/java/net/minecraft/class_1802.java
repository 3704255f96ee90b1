/* Stand-in for Minecraft's items: the ones the mod names. */
package net.minecraft;

public final class class_1802 {

    public static final class_1792 field_8162 = new class_1792("block.minecraft.air", 0);
    public static final class_1792 field_8805 = new class_1792("item.minecraft.diamond_helmet", 363);

    private class_1802() {}
}
