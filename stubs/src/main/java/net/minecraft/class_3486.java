/* Stand-in for Minecraft's fluid tags. */
package net.minecraft;

public final class class_3486 {

    /** A fluid tag. */
    public record Tag(String name) {}

    public static final Tag field_15517 = new Tag("water");
    public static final Tag field_15518 = new Tag("lava");

    private class_3486() {}
}
