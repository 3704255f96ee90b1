/* Stand-in for Minecraft's sound events: the ones the mod plays. */
package net.minecraft;

public final class class_3417 {

    public static final class_3414 field_15015 = new class_3414(new class_2960("minecraft", "ui.button.click"));

    private class_3417() {}
}
