/* Stand-in for Minecraft's vertex consumer: vertices are not drawn. */
package net.minecraft;

/**
 * No methods, unlike Minecraft's vertex consumer, which takes vertex data.
 */
public interface class_4588 {
}
