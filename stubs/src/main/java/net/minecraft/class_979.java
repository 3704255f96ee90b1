/* Stand-in for Minecraft's elytra layer: the texture it draws for a biped render state. */
package net.minecraft;

public class class_979 {

    public static final class_2960 field_4852 = new class_2960("minecraft", "textures/entity/elytra.png");

    /**
     * Always the default texture, while Minecraft uses the player's own elytra or cape texture
     * when one is set.
     */
    public static class_2960 method_64084(class_10034 state) {
        return field_4852;
    }
}
