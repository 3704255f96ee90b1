/* Stand-in for Minecraft's sound system: it holds the channel that hands out sources. */
package net.minecraft;

public class class_1140 {

    private final class_4235 field_18949 = new class_4235();
}
