/* Stand-in for Minecraft's message types (chat, system, game info). */
package net.minecraft;

public enum class_2556 {
    field_11737, field_11735, field_11733
}
