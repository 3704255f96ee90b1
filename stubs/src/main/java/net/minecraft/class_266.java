/* Stand-in for Minecraft's scoreboard objective. */
package net.minecraft;

/**
 * Empty in this stub, unlike Minecraft's objective, which holds a name, criterion and display
 * name.
 */
public class class_266 {
}
