package es.belratix.menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Streams the menu backdrop without stalling the render thread on an image
 * decode. A worker thread decodes ahead into a small queue; the render thread
 * only uploads finished frames to a {@link DynamicTexture}.
 *
 * A source is either a single image or a directory of numbered frames
 * described by a pack.json. Frames run on a clock started when the stream is
 * first picked up by the render thread.
 */
public final class MenuBackground {

    private static final Logger LOGGER =
            LogManager.getLogger("espectral-menu");

    private static final Pattern PACK_ID_RE =
            Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    /** Default refresh for frame packs that omit fps. */
    private static final int DEFAULT_FPS = 24;

    /**
     * Number of decoded frames kept ahead of the render thread, so a short
     * stall in the worker does not show up as a stutter.
     */
    private static final int RING = 4;

    private enum Kind { IMAGE, FRAMES }

    /**
     * With a single thread, loads run one after another. An old stream loop leaves at its next
     * generation check (at most about 100 ms when the ring is full) before the next load starts.
     * The thread is a daemon, so it never holds the JVM open.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "espectral-menu-bg");
        t.setDaemon(true);
        return t;
    });

    /**
     * The last requested source id — an existing path or an installed pack
     * name; {@code null} when no background is configured.
     */
    private static String sourceId;
    private static boolean requested;
    private static DynamicTexture texture;
    private static int width;
    private static int height;
    /** System-clock millis of the last texture creation, for the screen's fade-in. */
    private static long readyAtMs;
    /** The active stream source; {@code null} while no frame stream is playing. */
    private static Source animated;
    private static long streamStartMs;

    private static final class Source {
        final Path path;
        final Kind kind;
        final int fps;
        final int frameCount;

        Source(Path path, Kind kind, int fps, int frameCount) {
            this.path = path;
            this.kind = kind;
            this.fps = fps;
            this.frameCount = frameCount;
        }
    }

    private static final class Frame {
        final int gen;
        final BufferedImage img;

        Frame(int gen, BufferedImage img) {
            this.gen = gen;
            this.img = img;
        }
    }

    /** Index of the frame currently shown on the texture. */
    private static long shownFrame = -1;

    private static long lastPaintMs;

    /**
     * Bumped by release(). Worker-thread results carry the generation that
     * requested them and are dropped when it no longer matches, so a slow
     * decode can never paint over a freshly picked background.
     */
    private static final AtomicInteger generation = new AtomicInteger();

    /**
     * Written by the worker and read by the render thread. All the plain static fields above are
     * touched only on the render thread.
     */
    private static volatile Frame pendingStill;
    private static volatile Source pendingStream;
    private static final BlockingQueue<Frame> frames =
            new ArrayBlockingQueue<>(RING);

    private MenuBackground() {
    }

    /**
     * What should be shown right now. A system property wins over the config.
     * It may name an image or pack path *or* an installed background pack id;
     * {@code null} means no background.
     */
    private static String currentSourceId() {
        String override = System.getProperty("espectral.menu.background");
        // A blank property falls through to the config.
        if (override != null && !override.trim().isEmpty()) {
            return override.trim();
        }
        String packId = ClientConfig.getInstance().backgroundPack();
        return packId == null || packId.isEmpty() ? null : packId;
    }

    /**
     * Maps a source id to a concrete file or pack directory, or
     * {@code null}. The id must resolve to an image file, a pack path, or an
     * installed pack inside {@code config/espectral-menu-bg/} (charset-checked
     * against traversal). There is no bundled default.
     */
    private static Source resolveSource(String id, File gameDir) {
        Path p = Paths.get(id);
        if (Files.isRegularFile(p)) {
            return new Source(p, Kind.IMAGE, 0, 1);
        }

        Source pack = readPack(p);
        if (pack != null) {
            return pack;
        }

        // The id may contain only letters, digits, '_' and '-', at most 64 characters. It can hold
        // no separator or "..", so this lookup stays under config/espectral-menu-bg.
        if (PACK_ID_RE.matcher(id).matches()) {
            Source installed = readPack(gameDir.toPath().resolve("config")
                    .resolve("espectral-menu-bg").resolve(id));
            if (installed != null) {
                return installed;
            }
        }

        // An option naming nothing paints nothing.
        return null;
    }

    /**
     * Reads a pack.json-described pack directory, or {@code null} when the
     * directory is not a valid pack. A directory without pack.json is not a pack.
     */
    private static Source readPack(Path dir) {
        if (dir == null || !Files.isDirectory(dir)
                || !Files.isRegularFile(dir.resolve("pack.json"))) {
            return null;
        }
        try {
            JsonObject meta = new JsonParser()
                    .parse(new String(Files.readAllBytes(dir.resolve("pack.json")),
                            StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String type = meta.has("type") ? meta.get("type").getAsString() : "";
            if ("image".equals(type)) {
                Path img = dir.resolve("image.png");
                return Files.isRegularFile(img) ? new Source(img, Kind.IMAGE, 0, 1) : null;
            }
            if ("frames".equals(type)) {
                int count = meta.has("frame_count") ? meta.get("frame_count").getAsInt() : 0;
                int fps = meta.has("fps") ? meta.get("fps").getAsInt() : DEFAULT_FPS;
                if (count < 1 || !Files.isRegularFile(frameFile(dir, 0))) {
                    return null;
                }
                // fps is clamped to 1..60, so 120 becomes 60 and 0 becomes 1. Only frame 0 is
                // checked to exist here.
                return new Source(dir, Kind.FRAMES, Math.max(1, Math.min(60, fps)), count);
            }
        } catch (Exception e) {
            LOGGER.warn("[espectral] unreadable background pack {}: {}", dir, e.toString());
        }
        return null;
    }

    private static Path frameFile(Path dir, int index) {
        return dir.resolve("frames").resolve(String.format("%04d.png", index + 1));
    }

    /**
     * Issues the load request when the source changes and uploads whatever
     * the worker has staged. Cheap to call every frame.
     */
    public static void request(Minecraft mc) {
        lastPaintMs = Minecraft.getSystemTime();

        String id;
        try {
            // Any failure reading the config counts as "no background", which releases the current
            // one.
            id = currentSourceId();
        } catch (Throwable t) {
            id = null;
        }

        if (id == null ? sourceId != null : !id.equals(sourceId)) {
            // The configured source changed: drop the old picture and load the current one.
            release();
            sourceId = id;
        }

        // requested allows one submission per source. Only release() resets it.
        if (id != null && !requested) {
            requested = true;
            // The generation is captured on the render thread at submit time. Any release() after
            // this point makes the load's results stale.
            final int gen = generation.get();
            final String wanted = id;
            final File gameDir = mc.mcDataDir;
            // Read once per load. Toggling reduced motion takes effect only after the source
            // changes or is released.
            final boolean reduced = ClientConfig.getInstance().reducedMotion();
            WORKER.submit(() -> load(wanted, gameDir, gen, reduced));
        }

        upload();
    }

    private static void load(String id, File gameDir, int gen, boolean reduced) {
        try {
            Source src = resolveSource(id, gameDir);
            // Checked again after resolving, because resolving does disk I/O while a release() may
            // have happened.
            if (src == null || gen != generation.get()) {
                return;
            }

            if (src.kind == Kind.IMAGE || reduced) {
                // Single image, or reduced motion: hand over one still frame.
                Path file = src.kind == Kind.IMAGE ? src.path : frameFile(src.path, 0);
                BufferedImage img = ImageIO.read(file.toFile());
                if (img != null && gen == generation.get()) {
                    pendingStill = new Frame(gen, img);
                }
                return;
            }

            // Checked once more and published under release()'s lock, so a release that came in
            // between cannot be followed by this stale stream.
            synchronized (MenuBackground.class) {
                if (gen != generation.get()) {
                    return;
                }
                pendingStream = src;
            }
            int i = 0;
            while (gen == generation.get()) {
                BufferedImage img = ImageIO.read(frameFile(src.path, i).toFile());
                // A missing or undecodable frame ends the worker. Frames already queued still
                // play, and then the last one stays on screen.
                if (img == null) return;
                // offer() with a timeout lets a generation change cancel a
                // decode that was blocked on a full ring.
                while (gen == generation.get()
                        && !frames.offer(new Frame(gen, img), 100, TimeUnit.MILLISECONDS)) {
                    // ring full: wait for the render thread to drain a slot
                }
                // Loops the pack forever. Index 0 maps to frames/0001.png, so a pack of 3 plays
                // 0001, 0002, 0003, 0001, and so on.
                i = (i + 1) % src.frameCount;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.warn("[espectral] menu background {} failed: {}", id, e.toString());
        }
    }

    /**
     * Pulls whatever the worker has staged and rate-limits the texture upload
     * to the stream's clock. Runs on the render thread, all GL included.
     */
    private static void upload() {
        int gen = generation.get();

        Frame still = pendingStill;
        if (still != null) {
            // Cleared before the generation check, so a stale still is discarded rather than kept.
            pendingStill = null;
            if (still.gen == gen) {
                put(still.img);
            }
        }

        Source stream = pendingStream;
        // The stream is adopted once. pendingStream is not cleared afterwards; only release()
        // resets both.
        if (stream != null && animated == null) {
            animated = stream;
            // The clock starts here, so a slow first decode does not make the
            // stream sprint to catch up.
            streamStartMs = Minecraft.getSystemTime();
            shownFrame = -1;
        }

        if (animated == null) {
            return;
        }

        // Frames due so far on the stream clock. For example, at 24 fps and 2500 ms elapsed, due
        // is 2500 * 24 / 1000 = 60. Frame 0 is due at once because shownFrame starts at -1.
        long due = (Minecraft.getSystemTime() - streamStartMs) * animated.fps / 1000;
        if (shownFrame >= due && texture != null) {
            return; // the frame on screen is still the right one — save the upload
        }

        Frame next;
        // At most one fresh frame is uploaded per call. A render thread that falls behind slows
        // the stream down rather than skipping frames.
        while ((next = frames.poll()) != null && next.gen != gen) {
            // Frames from before a background switch are skipped, not shown.
        }
        if (next != null) {
            put(next.img);
            shownFrame++;
        }
    }

    private static void put(BufferedImage img) {
        // A same-size frame is written into the existing pixel array. That avoids a GL
        // reallocation and leaves readyAtMs alone, so the fade-in does not restart on every frame.
        if (texture != null
                && width == img.getWidth()
                && height == img.getHeight()) {
            img.getRGB(0, 0, width, height, texture.getTextureData(), 0, width);
            texture.updateDynamicTexture();
            return;
        }
        if (texture != null) {
            texture.deleteGlTexture();
        }
        // A new size needs a new texture.
        texture = new DynamicTexture(img);
        width = img.getWidth();
        height = img.getHeight();
        readyAtMs = Minecraft.getSystemTime();
    }

    public static boolean ready() {
        return texture != null && width > 0 && height > 0;
    }

    /** Binds the texture; the caller supplies the quad and its own UVs. */
    public static void bind() {
        if (texture != null) {
            GlStateManager.bindTexture(texture.getGlTextureId());
        }
    }

    public static int width() {
        return width;
    }

    public static int height() {
        return height;
    }

    public static long readyAtMs() {
        return readyAtMs;
    }

    /**
     * Frees the texture while a world is loaded and the background has not
     * been requested for over a second.
     */
    public static void releaseIfHeld(Minecraft mc) {
        // lastPaintMs is refreshed by every request() call. A second without one, while in a
        // world, means the menu is not showing.
        if (mc.theWorld != null && texture != null
                && Minecraft.getSystemTime() - lastPaintMs > 1000) {
            release();
            // Force the next title screen to come back through request().
            sourceId = null;
        }
    }

    /**
     * Cancels pending loads and frees the GL texture.
     */
    public static synchronized void release() {
        // The generation is bumped before the ring is cleared. A worker blocked in offer() can
        // still push one stale frame after clear(), which is why upload() filters by generation.
        generation.incrementAndGet();
        requested = false;
        pendingStill = null;
        pendingStream = null;
        animated = null;
        frames.clear();
        if (texture != null) {
            texture.deleteGlTexture();
            texture = null;
        }
        width = 0;
        height = 0;
    }
}
