/* Stand-in for Minecraft's glyph provider. */
package net.minecraft;

public interface class_390 {
}
