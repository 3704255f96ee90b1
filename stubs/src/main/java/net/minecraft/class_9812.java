/* Stand-in for Minecraft's disconnection details: a reason. */
package net.minecraft;

public record class_9812(class_2561 reason) {}
