/* Stand-in for Minecraft's sound manager: plays (records) sounds and holds the sound system, which it starts and stops. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1144 {

    private final class_1140 field_5590 = new class_1140();
    public final List<class_1113> played = new ArrayList<>();

    public void method_4873(class_1113 sound) {
        played.add(sound);
    }

    public void method_4875(class_2960 id, class_3419 category) {}

    public void start() {
        field_5590.start();
    }

    public void stop() {
        field_5590.stop();
    }
}
