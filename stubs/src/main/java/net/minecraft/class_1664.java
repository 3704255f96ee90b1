/* Stand-in for Minecraft's player model parts: the outer skin layers a player can show. */
package net.minecraft;

public enum class_1664 {
    field_7563, field_7564, field_7568, field_7570, field_7566, field_7565
}
