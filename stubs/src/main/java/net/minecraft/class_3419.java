/* Stand-in for Minecraft's sound categories. */
package net.minecraft;

/**
 * Only four categories exist here; Minecraft's enum has more.
 */
public enum class_3419 {
    field_15250, field_15253, field_15247, field_15245
}
