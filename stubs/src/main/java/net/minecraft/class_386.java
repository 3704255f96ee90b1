/* Stand-in for Minecraft's bitmap font provider, with its loader. */
package net.minecraft;

import java.util.List;

public class class_386 implements class_390 {

    public final class_2960 texture;
    public final int height;
    public final int ascent;
    public final List<String> chars;

    class_386(class_2960 texture, int height, int ascent, List<String> chars) {
        this.texture = texture;
        this.height = height;
        this.ascent = ascent;
        this.chars = chars;
    }

    public static class class_387 {
        private final class_2960 texture;
        private final int height;
        private final int ascent;
        private final List<String> chars;

        public class_387(class_2960 texture, int height, int ascent, List<String> chars) {
            this.texture = texture;
            this.height = height;
            this.ascent = ascent;
            this.chars = chars;
        }

        public class_390 method_2039(class_3300 manager) {
            return new class_386(texture, height, ascent, chars);
        }
    }
}
