/* Stand-in for Minecraft's scoreboard. */
package net.minecraft;

/**
 * Empty in this stub, unlike Minecraft's scoreboard, which holds objectives, scores and teams.
 */
public class class_269 {
}
