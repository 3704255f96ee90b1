/* Stand-in for Minecraft's message types (chat). */
package net.minecraft;

public enum class_2556 {
    field_11737
}
