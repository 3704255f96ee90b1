/* Stand-in for Minecraft's bitmap font provider, with its loader. */
package net.minecraft;

import java.util.List;

public class class_386 implements class_390 {

    public static class class_387 {

        public class_387(class_2960 texture, int height, int ascent, List<String> chars) {}

        /**
         * Ignores the manager and loads nothing here; the game's loader reads the texture image
         * and cuts glyphs from it.
         */
        public class_390 method_2039(class_3300 manager) {
            return new class_386();
        }
    }
}
