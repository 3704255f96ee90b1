/*
 * Stand-in for Minecraft's native image: RGBA pixels in native memory (so that code reading them by
 * address works), read from and written to PNG with the JDK's image codec.
 */
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public class class_1011 implements AutoCloseable {

    private final int width;
    private final int height;
    private ByteBuffer pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        // useStb is ignored and the buffer always comes zeroed from MemoryUtil.memCalloc, whereas
        // Minecraft's image chooses its allocator by that flag.
        this.pixels = MemoryUtil.memCalloc(width * height * 4).order(ByteOrder.nativeOrder());
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("Not a readable image");
        class_1011 out = new class_1011(img.getWidth(), img.getHeight(), false);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) out.method_4305(x, y, img.getRGB(x, y));
        }
        return out;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    private void check() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
    }

    /** The pixel as ARGB. */
    public int method_61940(int x, int y) {
        check();
        // There is no bounds check, so an x past the width reads the next row's pixel. Minecraft's
        // image throws IllegalArgumentException for any pixel outside it.
        int i = (y * width + x) * 4;
        int r = pixels.get(i) & 0xFF, g = pixels.get(i + 1) & 0xFF, b = pixels.get(i + 2) & 0xFF, a = pixels.get(i + 3) & 0xFF;
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** Sets the pixel from ARGB. */
    public void method_4305(int x, int y, int argb) {
        check();
        int i = (y * width + x) * 4;
        pixels.put(i, (byte) (argb >> 16)).put(i + 1, (byte) (argb >> 8)).put(i + 2, (byte) argb).put(i + 3, (byte) (argb >>> 24));
    }

    /** The address of the RGBA bytes. */
    public long method_67769() {
        check();
        return MemoryUtil.memAddress(pixels);
    }

    private BufferedImage toBuffered() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) img.setRGB(x, y, method_61940(x, y));
        }
        return img;
    }

    public byte[] method_24036() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(toBuffered(), "png", out);
        return out.toByteArray();
    }

    public void method_4314(Path path) throws IOException {
        Files.write(path, method_24036());
    }

    @Override
    public void close() {
        if (pixels != null) {
            MemoryUtil.memFree(pixels);
            pixels = null;
        }
    }
}
