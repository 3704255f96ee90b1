/* Stand-in for Minecraft's screenshot recorder: reads the framebuffer into an image (blank: nothing is drawn). */
package net.minecraft;

import java.util.function.Consumer;

public final class class_318 {

    private class_318() {}

    public static class_1011 method_1663(int width, int height, class_276 framebuffer) {
        class_1011 image = new class_1011(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.method_4305(x, y, 0xFF000000);
        }
        return image;
    }

    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        callback.accept(method_1663(framebuffer.field_1482, framebuffer.field_1481, framebuffer));
    }
}
