package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.TextureUtil;
import net.minecraft.client.shader.Framebuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Framebuffer capture for the localhost AI agent — in-process OpenGL reads
 * instead of OS screen capture.
 *
 * <p>A capture is a deferred job: the caller registers a request and
 * {@link #onFrameEnd()} later reads the framebuffer on the render thread,
 * while the PNG encoding runs on a background thread. Only one capture can
 * be in flight at a time.</p>
 *
 * <p>The HUD can be hidden for the capture by forcing {@code hideGUI}: the
 * first frame end only applies the flag, the grab happens on the next one,
 * and the previous value is restored afterwards.</p>
 */
public final class Capture {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    /** Preview cap for the preview image written next to the full PNG. */
    public static final int PREVIEW_MAX_SIDE = 1280;

    /** Hard clamp for a requested output size (px, per side). */
    public static final int MIN_SIDE = 64;

    /**
     * 7680 x 4320 = 33,177,600 pixels fits under MAX_PIXELS. 7680 x 7680 = 58,982,400 is rejected.
     */
    public static final int MAX_SIDE = 7680;

    /** Hard clamp on total pixels (≈ 8K UHD), bounding memory and encode time. */
    public static final long MAX_PIXELS = 33_200_000L;

    /**
     * Guards only the pending slot. Frame work and file writing run outside it.
     */
    private static final Object LOCK = new Object();

    private static final class Request {

        final CompletableFuture<JsonObject> future = new CompletableFuture<JsonObject>();

        final boolean hud;

        final boolean preview;

        final int outWidth;

        final int outHeight;

        /**
         * Only touched on the render thread.
         */
        boolean hudApplied;
        boolean savedHideGui;

        Request(boolean hud, boolean preview, int outWidth, int outHeight) {
            this.hud = hud;
            this.preview = preview;
            this.outWidth = outWidth;
            this.outHeight = outHeight;
        }
    }

    private static Request pending;

    private Capture() {}

    /** Result of a grab. */
    public static final class Grabbed {

        /** Full-size PNG, relative to the game directory. */
        public final String imagePath;

        /** Capped companion preview, relative to the game directory. */
        public final String previewPath;

        public final int width;

        public final int height;

        Grabbed(String imagePath, String previewPath, int width, int height) {
            this.imagePath = imagePath;
            this.previewPath = previewPath;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Queues a capture for a later frame. Validates the output size before
     * queueing; the future completes with the file paths or fails with
     * {@code BAD_ARGS}/{@code BUSY}/{@code FAILED}.
     *
     * @param args {@code hud} (bool, default true), {@code preview} (bool,
     *             default true), {@code width}/{@code height} (ints; both
     *             or neither)
     */
    public static void request(AgentArgs args, CompletableFuture<JsonObject> future) {
        final Request request;
        final int width;
        final int height;
        try {
            // The 0 defaults mean no resize. validateSize decides whether a size was actually
            // given.
            width = args.optInt("width", 0);
            height = args.optInt("height", 0);
            boolean hud = args.bool("hud", true);
            boolean preview = args.bool("preview", true);
            // Validation runs before taking the slot, so a bad request never blocks later
            // captures.
            validateSize(width, height, args);
            request = new Request(hud, preview, width, height);
        } catch (AgentException e) {
            future.completeExceptionally(e);
            return;
        }
        synchronized (LOCK) {
            // A second request fails at once and never touches the one in flight.
            if (pending != null) {
                future.completeExceptionally(new AgentException(
                        "BUSY", "a capture is already in flight"));
                return;
            }
            pending = request;
        }
        // Bridges the internal future to the caller's future. It frees the slot on success or
        // failure, and clear ignores a newer request.
        request.future.whenComplete(new BiConsumer<JsonObject, Throwable>() {
            @Override
            public void accept(JsonObject json, Throwable error) {
                clear(request);
                if (error != null) {
                    future.completeExceptionally(error);
                } else {
                    future.complete(json);
                }
            }
        });
    }

    /**
     * A size is either both {@code width}/{@code height} or absent; each side
     * must lie within {@link #MIN_SIDE}…{@link #MAX_SIDE} and the total must
     * not exceed {@link #MAX_PIXELS}.
     */
    private static void validateSize(int width, int height, AgentArgs args) throws AgentException {
        // contains, not has, decides presence here. This rejects a width given without a height
        // and the reverse.
        if (args.contains("width") != args.contains("height")) {
            throw new AgentException("BAD_ARGS",
                    "give both width and height, or neither");
        }
        if (!args.contains("width")) {
            return;
        }
        if (width < MIN_SIDE || width > MAX_SIDE || height < MIN_SIDE || height > MAX_SIDE) {
            throw new AgentException("BAD_ARGS",
                    "width and height must be " + MIN_SIDE + "\u2026" + MAX_SIDE + " px");
        }
        // The product is computed in long to avoid int overflow. Each side is already at most
        // 7680.
        if ((long) width * (long) height > MAX_PIXELS) {
            throw new AgentException("BAD_ARGS",
                    width + "x" + height + " exceeds " + MAX_PIXELS + " pixels");
        }
    }

    private static void clear(Request request) {
        synchronized (LOCK) {
            // The identity check stops a late completion from clearing a newer request.
            if (pending == request) {
                pending = null;
            }
        }
    }

    /**
     * Called on the render thread at the end of a frame: completes a pending
     * capture by reading the framebuffer. When {@code hud=false}, the first
     * call only applies {@code hideGUI} and the grab happens on the next one.
     * The image is written to disk on a background thread.
     */
    public static void onFrameEnd() {
        final Request request;
        synchronized (LOCK) {
            // The request is copied out under the lock. The frame work that follows runs without
            // holding it.
            request = pending;
        }
        // A request that has already failed can still sit in the slot until its completion handler
        // clears it. It must not be grabbed again.
        if (request == null || request.future.isDone()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null) {
            return;
        }
        // With hud=false, this frame only sets the flag and returns. The grab on the next frame
        // then sees a frame drawn without the HUD.
        if (!request.hud && !request.hudApplied) {
            request.savedHideGui = mc.field_71474_y.field_74319_N;
            mc.field_71474_y.field_74319_N = true;
            request.hudApplied = true;
            return;
        }
        try {
            final BufferedImage image = grab(mc);
            if (image == null) {
                request.future.completeExceptionally(new AgentException(
                        "FAILED", "the frame came back empty"));
                return;
            }
            final Request done = request;
            // The slot is freed before encoding, so a new capture can queue while this PNG is
            // still being written.
            clear(done);
            // The frame is grabbed; restore the player's HUD setting.
            if (done.hudApplied) {
                mc.field_71474_y.field_74319_N = done.savedHideGui;
                done.hudApplied = false;
            }
            // PNG encoding is slow, so it runs off the render thread.
            Thread writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    complete(done, image);
                }
            }, "espectral-capture-writer");
            // A daemon thread, so an unfinished write never keeps the JVM alive at exit.
            writer.setDaemon(true);
            writer.start();
        } catch (Throwable t) {
            LOGGER.warn("agent: capture failed", t);
            // Puts the player's setting back when the grab fails after the flag was forced.
            if (request.hudApplied) {
                mc.field_71474_y.field_74319_N = request.savedHideGui;
            }
            request.future.completeExceptionally(new AgentException("FAILED", t.toString()));
        }
    }

    /** Reads the main framebuffer into an image; must run on the render thread. */
    private static BufferedImage grab(Minecraft mc) {
        Framebuffer framebuffer = mc.func_147110_a();
        int width = framebuffer.field_147621_c;
        int height = framebuffer.field_147618_d;
        if (OpenGlHelper.func_148822_b()) {
            width = framebuffer.field_147622_a;
            height = framebuffer.field_147620_b;
        }
        // Covers the whole buffer. When framebuffers are in use, that is the texture size, which
        // can exceed the visible area.
        int pixels = width * height;
        IntBuffer buffer = BufferUtils.createIntBuffer(pixels);
        int[] values = new int[pixels];
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        buffer.clear();
        if (OpenGlHelper.func_148822_b()) {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, framebuffer.field_147617_g);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
        } else {
            GL11.glReadPixels(0, 0, width, height, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, buffer);
        }
        buffer.get(values);
        TextureUtil.func_147953_a(values, width, height);
        if (OpenGlHelper.func_148822_b()) {
            // The texture can be larger than the visible area; copy only that part.
            BufferedImage image = new BufferedImage(framebuffer.field_147621_c, framebuffer.field_147618_d,
                    BufferedImage.TYPE_INT_RGB);
            // Skips the rows above the visible area. For example, a texture 1024 high with 1000
            // visible rows gives top = 24, and rows 24 to 1023 are copied.
            int top = framebuffer.field_147620_b - framebuffer.field_147618_d;
            for (int y = top; y < framebuffer.field_147620_b; y++) {
                for (int x = 0; x < framebuffer.field_147621_c; x++) {
                    // values uses the texture width as its row stride, not the visible width.
                    image.setRGB(x, y - top, values[y * framebuffer.field_147622_a + x]);
                }
            }
            return image;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, values, 0, width);
        return image;
    }

    private static void complete(Request request, BufferedImage image) {
        try {
            Path dir = gameDirectory().resolve(AgentRuntime.CAPTURES_DIR);
            Files.createDirectories(dir);
            // Milliseconds in the stamp keep two captures in the same second from overwriting each
            // other.
            String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(new Date());

            BufferedImage out = image;
            // Only width is tested, because validateSize ensures both sides were given or neither.
            if (request.outWidth > 0) {
                out = resize(image, request.outWidth, request.outHeight);
            }
            Path full = dir.resolve("shot-" + stamp + ".png");
            ImageIO.write(out, "png", full.toFile());

            String previewPath = null;
            if (request.preview) {
                // The preview is made from the resized image, not the raw grab.
                BufferedImage preview = downscale(out, PREVIEW_MAX_SIDE);
                Path previewFile = dir.resolve("shot-" + stamp + "-preview.png");
                ImageIO.write(preview, "png", previewFile.toFile());
                previewPath = relative(previewFile);
            }

            JsonObject json = new JsonObject();
            json.addProperty("image_path", relative(full));
            if (previewPath != null) {
                json.addProperty("preview_path", previewPath);
            }
            json.addProperty("width", out.getWidth());
            json.addProperty("height", out.getHeight());
            request.future.complete(json);
        } catch (Throwable t) {
            LOGGER.warn("agent: could not write capture", t);
            request.future.completeExceptionally(new AgentException("FAILED",
                    "could not write the capture: " + t));
        }
    }

    /**
     * Stretches to the exact size, so the aspect ratio follows the requested width and height.
     */
    private static BufferedImage resize(BufferedImage source, int width, int height) {
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return target;
    }

    private static BufferedImage downscale(BufferedImage source, int maxSide) {
        int width = source.getWidth();
        int height = source.getHeight();
        int longest = Math.max(width, height);
        // Already small enough, so the image is returned as is. The preview then has the same
        // pixels as the full shot.
        if (longest <= maxSide) {
            return source;
        }
        // Scales the longest side to maxSide. For example, 1920x1080 with 1280 gives a factor of
        // 0.667 and a result of 1280x720.
        double factor = (double) maxSide / longest;
        // Never rounds a side down to 0.
        int w = Math.max(1, (int) Math.round(width * factor));
        int h = Math.max(1, (int) Math.round(height * factor));
        return resize(source, w, h);
    }

    private static Path gameDirectory() {
        Minecraft mc = Minecraft.func_71410_x();
        File gameDir = mc != null ? mc.field_71412_D : null;
        // With no client or game directory, paths resolve against the working directory.
        return gameDir != null ? gameDir.toPath().toAbsolutePath().normalize()
                : Paths.get(".").toAbsolutePath().normalize();
    }

    private static String relative(Path file) {
        Path base = gameDirectory();
        Path abs = file.toAbsolutePath().normalize();
        try {
            return base.relativize(abs).toString().replace('\\', '/');
        } catch (IllegalArgumentException e) {
            // If the file cannot be made relative to the game directory, the absolute path is
            // reported instead.
            return abs.toString().replace('\\', '/');
        }
    }
}
