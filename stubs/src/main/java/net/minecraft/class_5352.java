/* Stand-in for Minecraft's resource pack source. */
package net.minecraft;

public interface class_5352 {

    class_5352 field_25348 = () -> "pack.source.builtin";

    String key();
}
