/* Stand-in for Minecraft's status effects: the ones the mod names. */
package net.minecraft;

public final class class_1294 {

    public static final class_1291 field_5919 = new class_1291("effect.minecraft.blindness");
    public static final class_1291 field_5899 = new class_1291("effect.minecraft.poison");
    public static final class_1291 field_5920 = new class_1291("effect.minecraft.wither");
    public static final class_1291 field_5904 = new class_1291("effect.minecraft.speed");

    private class_1294() {}
}
