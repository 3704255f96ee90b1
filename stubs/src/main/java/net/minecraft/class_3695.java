/* Stand-in for Minecraft's profiler. */
package net.minecraft;

public interface class_3695 {
}
