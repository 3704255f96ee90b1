package es.belratix.menu.agent;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.function.Consumer;

/**
 * GPU framebuffer readback for the recording pipeline. The color texture is copied into a buffer
 * and mapped back once the copy completes.
 *
 * <p>Readback buffers are recycled through a small free list. A size change drops the free list
 * before the new buffer is allocated.</p>
 */
public final class AgentReadback {
    private static final ArrayDeque<GpuBuffer> FREE = new ArrayDeque<>();

    /** Size the free list currently holds; a mismatch triggers a flush. */
    private static long freeSize;

    private AgentReadback() {
    }

    private static GpuBuffer acquire(final long size) {
        // A size change closes every pooled buffer, so the pool only ever holds buffers of
        // freeSize; buffers of an older size are closed when they come back through release.
        if (size != freeSize) {
            while (!FREE.isEmpty()) {
                FREE.pop().close();
            }

            freeSize = size;
        }

        // push and poll both work at the head of the deque, so the most recently released buffer
        // is reused first.
        final GpuBuffer buffer = FREE.poll();
        return buffer != null
                ? buffer
                : RenderSystem.getDevice().createBuffer(
                        () -> "espectral agent recording",
                        GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ,
                        size);
    }

    private static void release(final GpuBuffer buffer) {
        /* Keep at most four spares of the current size. */
        if (buffer.size() == freeSize && FREE.size() < 4) {
            FREE.push(buffer);
        } else {
            buffer.close();
        }
    }

    public static void read(final RenderTarget target, final int width, final int height, final byte[] dst,
            final Runnable done, final Consumer<Throwable> failed) {
        final GpuTexture texture = target.getColorTexture();

        if (texture == null) {
            failed.accept(new IllegalStateException("incomplete framebuffer"));
            return;
        }

        /* The buffer mirrors the full surface; only the top-left width x height rectangle is
         * copied out. */
        final int fullWidth = target.width;
        final int fullHeight = target.height;
        final int bytesPerPixel = texture.getFormat().blockSize();
        // The long cast keeps width * height * blockSize from overflowing int on large surfaces.
        final GpuBuffer buffer = acquire((long) fullWidth * fullHeight * bytesPerPixel);

        RenderSystem.getDevice().createCommandEncoder().copyTextureToBuffer(texture, buffer, 0L, () -> {
            /* Release in finally so a failing frame still returns the buffer to the pool. */
            try (GpuBufferSlice.MappedView view = buffer.map(true, false)) {
                final ByteBuffer data = view.data();
                // dst is packed at width * 4 bytes per row and must hold at least width * height *
                // 4 bytes.
                final int row = width * 4;

                /* The copy's row 0 is the surface bottom; flip vertically while copying the
                 * first width pixels of each row. */
                for (int y = 0; y < height; y++) {
                    // The source offset is the start of the mirrored row: for a 1920x1080 surface
                    // at 4 bytes per pixel, y = 0 reads from (1079 * 1920) * 4 = 8,294,400 bytes
                    // into the buffer.
                    data.get((fullHeight - 1 - y) * fullWidth * bytesPerPixel, dst, y * row, row);
                }

                // If done throws, failed receives that exception as well.
                done.run();
            } catch (final Throwable t) {
                failed.accept(t);
            } finally {
                release(buffer);
            }
        }, 0);
    }
}
