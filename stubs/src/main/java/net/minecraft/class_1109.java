/* Stand-in for Minecraft's positioned sound instance. */
package net.minecraft;

public class class_1109 implements class_1113 {

    /** A UI sound (master category, no position). */
    public static class_1109 method_4758(class_3414 sound, float pitch) {
        // Both arguments are ignored, whereas Minecraft builds the UI sound from them.
        return new class_1109();
    }
}
