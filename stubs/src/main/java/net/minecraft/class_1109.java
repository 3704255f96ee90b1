/* Stand-in for Minecraft's positioned sound instance. */
package net.minecraft;

public class class_1109 implements class_1113 {

    private final class_3414 sound;
    private final float pitch;

    private class_1109(class_3414 sound, float pitch) {
        this.sound = sound;
        this.pitch = pitch;
    }

    /** A UI sound (master category, no position). */
    public static class_1109 method_4758(class_3414 sound, float pitch) {
        return new class_1109(sound, pitch);
    }

    @Override
    public class_2960 method_4775() {
        return sound.id();
    }
}
