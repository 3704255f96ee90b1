/* Stand-in for Minecraft's skin textures: the skin texture and whether the model is slim. */
package net.minecraft;

public record class_8685(class_2960 comp_1626, boolean slim) {}
