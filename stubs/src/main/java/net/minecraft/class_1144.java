/* Stand-in for Minecraft's sound manager: plays sounds (nothing is played) and holds the sound system, which it starts and stops. */
package net.minecraft;

public class class_1144 {

    private final class_1140 field_5590 = new class_1140();

    public void method_4873(class_1113 sound) {}

    public void method_4875(class_2960 id, class_3419 category) {}

    public void start() {
        field_5590.start();
    }

    public void stop() {
        field_5590.stop();
    }
}
