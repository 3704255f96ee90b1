/* Stand-in for Minecraft's resource types. */
package net.minecraft;

public enum class_3264 {
    field_14188, field_14190
}
