/* Stand-in for Minecraft's fluid state, as far as a camera's submersion answers for it. */
package net.minecraft;

public interface class_3610 {

    boolean method_15767(class_3486.Tag tag);
}
