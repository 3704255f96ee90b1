/* Stand-in for Minecraft's sound instance. */
package net.minecraft;

public interface class_1113 {

    class_2960 method_4775();
}
