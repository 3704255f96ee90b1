package es.belratix.menu;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Pattern;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Menu-background renderer with one indirection: the source may change at
 * runtime. The selected pack comes from config; if unset the title screen
 * draws a solid colour.
 *
 * <p>Sources: a path string (single PNG), a pack-style directory under
 * {@code config/espectral-menu-bg/} in the run directory, or the system property.
 * Decoding runs on a worker thread and uploads on the main thread; a generation
 * counter discards stale results so switching never paints the previous source.</p>
 */
public final class MenuBackground {

    /** Single-image texture id. */
    public static final class_2960 ID = new class_2960("espectral-menu", "menu_bg");

    private static final Logger LOGGER = LogManager.getLogger("espectral-menu");

    /** Texture ids used by animated frames, one per ring slot. */
    private static final class_2960[] FRAME_IDS = new class_2960[] {
            new class_2960("espectral-menu", "menu_bg_0"),
            new class_2960("espectral-menu", "menu_bg_1"),
            new class_2960("espectral-menu", "menu_bg_2"),
            new class_2960("espectral-menu", "menu_bg_3")
    };
    /**
     * Must equal both FRAME_IDS.length and the ring size. Frame i lives in slot i % RING, and that
     * slot also indexes FRAME_IDS and frameTextures.
     */
    private static final int RING = 4;
    private static final int DEFAULT_FPS = 24;

    /** Strict id shape for folder lookup: no separators, no dots — blocks {@code ..} escapes. */
    private static final Pattern PACK_ID_RE = Pattern.compile("^[A-Za-z0-9_-]{1,64}$");

    private enum Kind { IMAGE, FRAMES }

    private enum State { IDLE, LOADING, READY, ABSENT }

    private MenuBackground() {}

    private static final class Source {
        final Path path;
        final Kind kind;
        /** Playback rate for {@link Kind#FRAMES}; ignored for {@link Kind#IMAGE}. */
        final int fps;
        /** Total frame-count for {@link Kind#FRAMES}; 1 for {@link Kind#IMAGE}. */
        final int frameCount;
        final int w;
        final int h;
        Source(Path path, Kind kind, int fps, int frameCount, int w, int h) {
            this.path = path; this.kind = kind; this.fps = fps; this.frameCount = frameCount; this.w = w; this.h = h;
        }
    }

    private static final class Decoded {
        final Path path;
        final class_1011 image;
        Decoded(Path path, class_1011 image) { this.path = path; this.image = image; }
    }

    /**
     * Produced frame held in the ring until the main thread uploads it. The
     * generation lets a source switch discard frames from the previous source.
     */
    private static final class Frame {
        final int gen;
        final class_1011 img;
        Frame(int gen, class_1011 img) { this.gen = gen; this.img = img; }
    }

    private static State state = State.IDLE;
    private static String sourceId;
    private static boolean sourceResolved;
    private static boolean resolvePending;
    private static Source cachedSource; // resolved source, reused while sourceId holds

    private static int width;

    private static int height;

    private static long readyAtMs;

    /**
     * Bumped on every release. Each async step captures it at launch and drops its result when the
     * value has moved on, so a source switch never paints an older source.
     */
    private static final AtomicInteger generation = new AtomicInteger();

    private static final AtomicReferenceArray<Frame> ring = new AtomicReferenceArray<Frame>(RING);

    /**
     * Producer count. The producer stays at most RING frames ahead of consumed. Both counters are
     * reset to 0 by startStream and releaseInternal.
     */
    private static final AtomicLong produced = new AtomicLong();

    private static final AtomicLong consumed = new AtomicLong();

    private static volatile boolean streaming;

    private static volatile Throwable streamError;

    private static final class_1043[] frameTextures = new class_1043[RING];

    private static class_2960 currentFrameId;

    private static int fps = DEFAULT_FPS;

    private static int frameTotal;

    private static long streamStartMs;

    /**
     * Resolves the effective source id from config or the system property.
     * {@code null} means no selection, leaving the solid-colour fallback.
     */
    private static String currentSourceId(class_310 client) {
        // The system-property override wins when set.
        String override = System.getProperty("espectral.menu.background");
        // A blank or whitespace-only override is ignored. A non-blank one is returned untrimmed
        // and beats config.
        if (override != null && !override.trim().isEmpty()) return override;
        String id = null;
        try { id = ClientConfig.getInstance().backgroundPack(); } catch (Throwable ignored) {}
        // Null when config throws, the id is empty, or the client's field_1697 is null;
        // resolveSource needs field_1697 for bare pack ids.
        return (id == null || id.isEmpty() || client.field_1697 == null) ? null : id;
    }

    /**
     * Resolves an id-or-path string to a source: a direct PNG file, a pack
     * directory (explicit path or bare pack id), else {@code null} (solid-colour
     * fallback). Runs off the main thread.
     */
    private static Source resolveSource(String sel, class_310 client) {
        // May throw on strings that are not valid paths. The resolve job in request turns any
        // throw into a null source.
        Path p = Paths.get(sel);
        if (Files.isRegularFile(p)) {
            // Width and height stay 0 for a single image; upload takes the real size from the
            // decoded image.
            return new Source(p, Kind.IMAGE, 0, 1, 0, 0);
        }
        Source pack = readPack(p);
        if (pack != null) return pack;
        // A bare pack id resolves under config/espectral-menu-bg in the run directory.
        if (PACK_ID_RE.matcher(sel).matches()) {
            return readPack(client.field_1697.toPath()
                    .resolve("config").resolve("espectral-menu-bg").resolve(sel));
        }
        return null;
    }

    /**
     * Reads a pack-style background directory (see file header). Returns a
     * {@link Kind#FRAMES}/{@link Kind#IMAGE} {@link Source} when the directory has a
     * valid {@code pack.json} and the expected PNGs, else {@code null} (solid fallback).
     */
    private static Source readPack(Path dir) {
        if (dir == null || !Files.isDirectory(dir)) return null;
        Path metaFile = dir.resolve("pack.json");
        if (!Files.isRegularFile(metaFile)) return null;
        try {
            String raw = new String(Files.readAllBytes(metaFile), StandardCharsets.UTF_8);
            // A non-object document throws here. The catch logs it and returns null.
            JsonObject meta = new JsonParser().parse(raw).getAsJsonObject();
            String type = meta.has("type") ? meta.get("type").getAsString() : "";
            if ("image".equals(type)) {
                Path img = dir.resolve("image.png");
                return Files.isRegularFile(img) ? new Source(img, Kind.IMAGE, 0, 1, 0, 0) : null;
            }
            if (!"frames".equals(type)) return null;
            int frames = meta.has("frame_count") ? meta.get("frame_count").getAsInt() : 0;
            int f = meta.has("fps") ? meta.get("fps").getAsInt() : DEFAULT_FPS;
            int w = meta.has("width") ? meta.get("width").getAsInt() : 0;
            int h = meta.has("height") ? meta.get("height").getAsInt() : 0;
            if (frames < 1 || w <= 0 || h <= 0) return null;
            // Clamped to 1..60, so 0 becomes 1 and 120 becomes 60. Only frame 0 is checked below;
            // a later missing frame surfaces as streamError during playback.
            f = Math.max(1, Math.min(60, f));
            // The first frame must exist.
            if (!Files.isRegularFile(frameFile(dir, 0))) return null;
            return new Source(dir, Kind.FRAMES, f, frames, w, h);
        } catch (Exception e) {
            LOGGER.warn("[espectral] unreadable background pack {}: {}", dir, e.toString());
            return null;
        }
    }

    /** Frame filename layout {@code frames/0001.png}. */
    private static Path frameFile(Path dir, int index) {
        // Index 0 gives frames/0001.png and index 11 gives 0012.png.
        return dir.resolve("frames").resolve(String.format("%04d.png", index + 1));
    }

    /**
     * Per-frame entry point: re-resolves the source when the selection changes,
     * then kicks the next stage (resolve, decode/stream, or upload). Returns early
     * while background work is still in flight in an earlier state.
     */
    public static void request(class_310 client) {
        if (client == null) return;

        String id;
        try { id = currentSourceId(client); } catch (Throwable t) { id = null; }

        // Source changed → drop every byte of the previous source.
        if (!Objects.equals(id, sourceId)) {
            // Bumps the generation, so any resolve, decode or stream still running for the old id
            // is discarded.
            releaseInternal(client);
            sourceId = id;
            sourceResolved = false;
            resolvePending = false;
            cachedSource = null;
        }

        // No configured background: the renderer draws a solid colour instead.
        if (id == null) return;

        if (!sourceResolved) {
            if (!resolvePending) {
                // One resolve job per selection. request keeps returning early each frame until
                // acceptSource sets sourceResolved.
                resolvePending = true;
                final String wanted = id;
                java.util.function.Supplier<Source> job = () -> {
                    try { return resolveSource(wanted, client); } catch (Throwable t) { return null; }
                };
                final int gen = generation.get();
                // The continuation runs on the client executor. Resolve failures were already
                // turned into null, so a failure ends in the solid-colour fallback.
                CompletableFuture.supplyAsync(job, class_156.method_18349())
                        .whenCompleteAsync((resolved, err) -> acceptSource(wanted, gen, resolved), client);
            }
            return;
        }

        // sourceResolved == true
        Source src = cachedSource;
        // State stays IDLE here, so ready() stays false.
        if (src == null) return; // resolved-but-nothing → renderer draws solid colour

        if (state == State.IDLE) {
            // Set before the work starts so later calls do not launch a second load or stream.
            state = State.LOADING;
            if (src.kind == Kind.IMAGE) {
                final int gen = generation.get();
                CompletableFuture.supplyAsync(() -> decodeImage(src.path), class_156.method_18349())
                        .whenCompleteAsync((found, error) -> upload(client, gen, found, error), client);
            } else {
                startStream(client, src);
            }
        }
        // Returns at once unless a frame stream is active.
        pumpFrames(client);
    }

    /** Main-thread continuation: caches the resolved source unless it has gone stale. */
    private static void acceptSource(String wanted, int gen, Source resolved) {
        // A switch away or shutdown bumped the generation → drop the stale result.
        if (gen != generation.get() || !Objects.equals(wanted, sourceId)) return;
        cachedSource = resolved;
        resolvePending = false;
        sourceResolved = true;
    }

    /** Worker-thread decode of a single-image source. Returns null on any failure. */
    private static Decoded decodeImage(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            return new Decoded(path, class_1011.method_4309(in));
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("[espectral] menu background unreadable {}: {}", path, e.toString());
            return null;
        }
    }

    /**
     * Upload stage on the main thread. A stale generation closes the decoded
     * image so it cannot leak. Switches to {@link State#READY} on success,
     * {@link State#ABSENT} on failure.
     */
    private static void upload(class_310 client, int gen, Decoded found, Throwable error) {
        // A mismatch on either check means the result belongs to an earlier request. Its image is
        // closed rather than registered.
        if (gen != generation.get() || state != State.LOADING) {
            if (found != null) found.image.close();
            return;
        }
        if (error != null || found == null) {
            state = State.ABSENT;
            return;
        }
        try {
            // The registered texture owns the image from here on.
            int w = found.image.method_4307();
            int h = found.image.method_4323();
            class_1043 texture = new class_1043(found.image);
            client.method_1531().method_4616(ID, texture);
            width = w;
            height = h;
            readyAtMs = class_156.method_658();
            state = State.READY;
        } catch (RuntimeException e) {
            // Registration failed, so the image is still ours to close.
            found.image.close();
            state = State.ABSENT;
        }
    }

    /**
     * Begins streaming animated frames. With reduced motion only the first frame
     * is shown.
     *
     * <p>The producer decodes ahead on a worker thread into the {@code ring} slots;
     * the main thread uploads them to {@link #RING} textures registered under
     * {@link #FRAME_IDS}.</p>
     */
    private static void startStream(class_310 client, final Source src) {
        boolean reduced;
        try { reduced = ClientConfig.getInstance().reducedMotion(); }
        catch (Throwable t) { reduced = false; }

        fps = src.fps;
        // Reduced motion gives a total of 1, so the producer decodes frame 0 once and stops.
        frameTotal = reduced ? 1 : src.frameCount;
        width = src.w;
        height = src.h;
        // Time origin for the pumpFrames schedule.
        streamStartMs = class_156.method_658();
        produced.set(0L);
        consumed.set(0L);
        streamError = null;
        currentFrameId = null;
        // Must be true before the producer starts, or streamAlive fails on its first check.
        streaming = true;

        final Path dir = src.path;
        final int total = frameTotal;
        final int gen = generation.get();
        CompletableFuture.runAsync(() -> produce(dir, total, gen), class_156.method_18349())
                .whenComplete((v, err) -> {
                    // This runs on the completing thread, not the main thread. The error is
                    // recorded only if the stream is still current.
                    if (err != null && streamAlive(gen)) streamError = err;
                });
    }

    /** True while the producer should keep running for the given source generation. */
    private static boolean streamAlive(int gen) {
        return streaming && gen == generation.get();
    }

    /** Producer loop: streams frames [0..total) into the ring until stop or stale. */
    private static void produce(Path dir, int total, int gen) {
        // There is no upper bound; i % total loops the animation until the stream stops or goes
        // stale.
        for (long i = 0L; streamAlive(gen); i++) {
            // One-frame mode: decode a single frame, then stop.
            if (total == 1 && i > 0L) return;

            // Wait for the consumer to catch up before decoding another frame.
            while (streamAlive(gen) && (produced.get() - consumed.get()) >= RING) {
                // The interrupt flag is restored, and the producer ends.
                try { Thread.sleep(4L); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
            if (!streamAlive(gen)) return;

            class_1011 img;
            try (InputStream in = Files.newInputStream(frameFile(dir, (int) (i % total)))) {
                img = class_1011.method_4309(in);
            } catch (IOException | RuntimeException e) {
                if (streamAlive(gen)) streamError = e;
                return;
            }
            if (!streamAlive(gen)) { img.close(); return; }

            // Same mapping pumpFrames reads with: slot = index % RING.
            int slot = (int) (i % RING);
            Frame ours = new Frame(gen, img);
            for (int attempt = 0; attempt < 5; attempt++) {
                if (ring.compareAndSet(slot, null, ours)) {
                    produced.incrementAndGet();
                    if (!streamAlive(gen)) {
                        // Stopped right after publishing: take the frame back unless the consumer already did.
                        Frame orphan = ring.compareAndSet(slot, ours, null) ? ours : null;
                        if (orphan != null) orphan.img.close();
                        return;
                    }
                    img = null; // ownership transferred to the ring → consumer
                    break;
                }
                // Slot held a previous source's frame → reclaim and retry (≤5).
                Frame occupant = ring.get(slot);
                // Only frames whose generation is no longer alive are reclaimed; a live occupant
                // ends the attempt.
                if (occupant == null || streamAlive(occupant.gen) || !ring.compareAndSet(slot, occupant, null)) {
                    break;
                }
                occupant.img.close();
            }
            // A frame that could not be published is closed, and the producer ends.
            if (img != null) {
                img.close(); // the frame could not be published
                return;
            }
        }
    }

    /**
     * Main-thread uploader: drains the ring at the pack's fps and uploads via the
     * small pool of {@link class_1043} textures registered under {@link #FRAME_IDS}.
     */
    private static void pumpFrames(class_310 client) {
        if (!streaming || frameTotal <= 0) return;
        long elapsed = class_156.method_658() - streamStartMs;
        // Index of the frame due now. For example, 2500 ms at 24 fps gives 60, so frames up to
        // index 60 may be consumed.
        long want = (elapsed * fps) / 1000L;
        int gen = generation.get();
        class_1060 tm = client.method_1531();
        // When behind, several frames are uploaded in one call, but never more than have been
        // produced.
        while (consumed.get() <= want && consumed.get() < produced.get()) {
            long i = consumed.get();
            int slot = (int) (i % RING);
            Frame frame = ring.getAndSet(slot, null);
            // Advanced even for empty or stale slots so the consumed index stays aligned with the
            // producer's slot order.
            consumed.incrementAndGet();
            if (frame == null) continue; // producer was stopped or already released
            class_1011 img = frame.img;
            if (frame.gen != gen) { img.close(); continue; }
            class_1043 tex = frameTextures[slot];
            if (tex == null) {
                // Sized from the first frame that lands in this slot and reused afterwards.
                tex = new class_1043(img.method_4307(), img.method_4323(), true);
                frameTextures[slot] = tex;
                tm.method_4616(FRAME_IDS[slot], tex);
            }
            try {
                tex.method_4526(img);
                tex.method_4524();
            } catch (Exception e) {
                img.close();
                continue;
            }
            currentFrameId = FRAME_IDS[slot];
            if (state == State.LOADING) {
                readyAtMs = class_156.method_658();
                state = State.READY;
            }
        }
        // ABSENT only when an error occurred, no frame was ever shown, and the ring is drained.
        // After the first shown frame, an error leaves the last frame up.
        if (streamError != null && currentFrameId == null
                && consumed.get() >= produced.get()) {
            state = State.ABSENT;
        }
    }

    /** Drops the current source (if any) and stops any in-flight work. Idempotent. */
    public static void release() {
        releaseInternal(class_310.method_1551());
        sourceId = null;
        sourceResolved = false;
        cachedSource = null;
    }

    /** Releases only when anything is held. */
    public static void releaseIfHeld() {
        // Skips the generation bump and texture release when nothing is held.
        if (state != State.IDLE || sourceId != null || resolvePending || cachedSource != null) {
            release();
        }
    }

    /** Bumps the generation, drains the ring, closes residual frames, drops all registered textures. */
    private static void releaseInternal(class_310 client) {
        // Bumped first, so the producer's streamAlive checks fail before the ring is drained.
        generation.incrementAndGet();
        streaming = false;
        resolvePending = false;
        // Drain the ring before closing textures so any residual image is freed.
        produced.set(0L);
        consumed.set(0L);
        for (int i = 0; i < RING; i++) {
            Frame frame = ring.getAndSet(i, null);
            if (frame != null) frame.img.close();
            frameTextures[i] = null;
        }
        if (client != null) {
            class_1060 tm = client.method_1531();
            // Failures are swallowed per id so one failed release does not skip the rest.
            try { tm.method_4615(ID); } catch (Throwable ignored) {}
            for (class_2960 fid : FRAME_IDS) {
                try { tm.method_4615(fid); } catch (Throwable ignored) {}
            }
        }
        currentFrameId = null;
        streamError = null;
        state = State.IDLE;
        width = 0;
        height = 0;
        readyAtMs = 0L;
    }

    public static boolean ready() {
        return state == State.READY;
    }

    /** Texture id to draw this frame; animated streams return one of {@link #FRAME_IDS}. */
    public static class_2960 texture() {
        // Falls back to ID before any frame is uploaded and for single-image sources.
        return currentFrameId != null ? currentFrameId : ID;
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
}
