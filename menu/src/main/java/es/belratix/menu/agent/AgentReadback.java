/*
 * Copies the top-left width-by-height block of four-byte pixels from the image handed to the
 * callback into dst row by row, then signals done, or failed if anything throws.
 */
package es.belratix.menu.agent;

import java.util.function.Consumer;

import net.minecraft.class_276;
import net.minecraft.class_318;

import org.lwjgl.system.MemoryUtil;

public final class AgentReadback {

    private AgentReadback() {}

    public static void read(class_276 target, int width, int height, byte[] dst,
                            Runnable done, Consumer<Throwable> failed) {
        class_318.method_1663(target, image -> {
            try {
                // Source rows can be wider than row, so with 128 pixels per image row and width
                // 100, each copy starts at y times 512 but takes only 400 bytes.
                int stride = image.method_4307() * 4;

                int row = width * 4;
                for (int y = 0; y < height; y++) {
                    MemoryUtil.memByteBuffer(image.method_67769() + (long) y * stride, row)
                            .get(dst, y * row, row);
                }

                done.run();
            } catch (Throwable t) {
                failed.accept(t);
            } finally {
                // Closed whether the copy succeeded or failed.
                image.close();
            }
        });
    }
}
