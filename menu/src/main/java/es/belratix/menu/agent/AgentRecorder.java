package es.belratix.menu.agent;

import com.google.gson.JsonObject;

import es.belratix.menu.Compat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1041;
import net.minecraft.class_276;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video recording for the agent bridge.
 *
 * <p>Frames are read back from the main render target at the end of each rendered frame,
 * at most once per output slot, and piped as raw RGBA into an ffmpeg process. A writer
 * thread feeds the frames to ffmpeg in slot order and fills skipped slots by repeating the
 * previous frame. Game audio, when available, is written to a PCM file and muxed into the
 * video when the recording stops. A custom size resizes the window (and its GUI scale) for
 * the duration of the recording.
 */
public final class AgentRecorder {
    private static final Logger LOGGER = LoggerFactory.getLogger("espectral-client");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * At most this many readbacks in flight. Further slots are skipped and counted in encoderBusy.
     */
    private static final int MAX_PENDING = 6;

    /**
     * An output recipe. A width or height of {@code 0} means "the current window size".
     */
    private record Preset(int width, int height, int fps, boolean hud, int maxSeconds) {}

    private static Session active;
    /** The last recording that stopped on its own limit, for the eventual {@code record_stop}. */
    private static CompletableFuture<JsonObject> finished;

    private AgentRecorder() {
    }

    /** Whether a recording is running. */
    public static boolean recording() {
        return active != null;
    }

    /** Whether the running recording resized the window. */
    public static boolean sized() {
        Session session = active;
        return session != null && session.saved != null;
    }

    private static Preset preset(class_310 minecraft, String name) throws AgentException {
        return switch (name) {
            // 1080×1920 at 60: the short-video format.
            case "short" -> new Preset(1080, 1920, 60, false, 60);
            // 1920×1080 at 60.
            case "landscape" -> new Preset(1920, 1080, 60, false, 300);
            // The current window size at 30 fps, with the HUD shown.
            case "evidence" -> new Preset(0, 0, 30, true, 10 * 60);
            default -> throw new AgentException("BAD_ARGS",
                    "unknown preset '" + name + "' (short, landscape, evidence)");
        };
    }

    /** {@code record_start}: begin recording, or fail with {@link AgentException}. */
    public static JsonObject start(class_310 minecraft, AgentArgs args) throws AgentException {
        if (active != null) {
            throw new AgentException("BUSY", "a recording is already running; record_stop first");
        }
        Preset preset = preset(minecraft, args.string("preset", "evidence"));
        int width = args.optInt("width", preset.width());
        int height = args.optInt("height", preset.height());
        if (args.contains("width") != args.contains("height")) {
            throw new AgentException("BAD_ARGS", "give both width and height, or neither");
        }
        int fps = args.optInt("fps", preset.fps());
        if (fps < 1 || fps > 120) {
            throw new AgentException("BAD_ARGS", "fps must be 1…120");
        }
        boolean audio = args.bool("audio", true);
        boolean hud = args.bool("hud", preset.hud());

        // A requested size that is the current window is no resize at all.
        class_1041 window = minecraft.method_22683();
        // Decided before a zero size is replaced by the window size, so 0×0 never counts as a
        // resize.
        boolean sized = width > 0 && height > 0
                && (width != window.method_4489() || height != window.method_4506());
        if (width <= 0 || height <= 0) {
            width = window.method_4489();
            height = window.method_4506();
        }
        // Checked after the window-size substitution, so the window size must also fall in range.
        if (width < 64 || height < 64 || width > 7680 || height > 7680) {
            throw new AgentException("BAD_ARGS", "width and height must be 64…7680 px");
        }
        if (sized && !Compat.supportsSizedCapture()) {
            throw new AgentException("UNSUPPORTED",
                    "recording at a custom size needs Minecraft 26.2 or newer; use preset evidence");
        }
        if (sized && Compat.getScreen(minecraft) != null) {
            throw new AgentException("BAD_ARGS",
                    "a sized recording renders the world view; close the open screen first (key escape)");
        }
        // Round down to even dimensions for the encoder.
        width &= ~1;
        height &= ~1;

        String ffmpeg = ffmpegPath();
        Path dir = AgentCapture.capturesDir(minecraft);
        String stamp = LocalDateTime.now().format(STAMP);
        Session session = new Session(dir.resolve("rec-" + stamp + ".mp4"),
                dir.resolve("rec-" + stamp + ".video.mp4"), dir.resolve("rec-" + stamp + ".pcm"),
                dir.resolve("rec-" + stamp + ".ffmpeg.log"), ffmpeg, width, height, fps, preset.maxSeconds());

        // Start the encoder before touching the window: a missing ffmpeg must not leave the
        // user's window resized.
        try {
            Files.createDirectories(dir);
            session.startEncoder();
        } catch (IOException e) {
            throw new AgentException("NO_FFMPEG", "could not start ffmpeg ('" + ffmpeg + "'): " + e.getMessage());
        }
        if (sized) {
            // Saved so stopNow can restore the window size and GUI scale.
            session.saved = new int[] { window.method_4489(), window.method_4506(), (int) window.method_4495() };
            // GUI scale 0 recomputes it for the new size, as the option's "auto" does.
            Compat.setRenderSize(minecraft, width, height, 0);
        }
        // Saved before the HUD is forced, and restored by stopNow.
        session.hudWas = Compat.hudHidden(minecraft);
        Compat.setHudHidden(minecraft, !hud);

        if (audio) {
            String reason = AgentAudio.unavailableReason();
            if (reason == null) {
                try {
                    session.audioOut = new BufferedOutputStream(Files.newOutputStream(session.pcm),
                            64 * 1024);
                    session.audioNote = "game";
                } catch (IOException e) {
                    session.audioNote = "none: " + e.getMessage();
                }
            } else {
                session.audioNote = "none: " + reason;
            }
        } else {
            session.audioNote = "none: disabled (audio:false)";
        }
        // Set after the encoder started and the window was resized, so slot 0 begins once setup is
        // done.
        session.startNs = System.nanoTime(); // wall clock: slots are derived from elapsed time
        // Attached after startNs, so audio begins about when slot 0 does.
        if (session.audioOut != null) {
            session.audioSink = AgentAudio.attach(session.audioOut);
        }
        // Published last, so onFrameEnd never sees a session that is still being set up.
        active = session;
        finished = null;

        JsonObject json = new JsonObject();
        json.addProperty("video_path", AgentCapture.relative(session.out));
        json.addProperty("width", width);
        json.addProperty("height", height);
        json.addProperty("fps", fps);
        json.addProperty("audio", session.audioNote);
        return json;
    }

    /**
     * Called on the render thread at the end of every frame. Captures at most one frame per
     * output slot and stops at the preset's limit. A frame is captured only once the render
     * target is at least the recording size.
     */
    public static void onFrameEnd(class_310 minecraft) {
        Session session = active;
        if (session == null) {
            return;
        }
        long now = System.nanoTime();
        if (now - session.startNs > session.maxSeconds * 1_000_000_000L) {
            LOGGER.info("agent: recording reached its {} s limit, stopping", session.maxSeconds);
            // Kept for the record_stop that comes later. stop() picks it up when active is already
            // null.
            finished = stopNow(minecraft);
            return;
        }
        if (session.failed != null) {
            return; // capture failed; the eventual stop reports it
        }
        session.gameFrames++;
        // Slot index from wall-clock time, e.g. 0.5 s elapsed at 60 fps gives slot 30. Slots the
        // game renders too slowly to reach are later filled by repeats.
        long slot = (now - session.startNs) * session.fps / 1_000_000_000L;
        if (slot <= session.lastSlot) {
            return; // this slot already has a frame
        }
        class_276 target = Compat.mainRenderTarget(minecraft);
        // Right after a resize the render target can still be the old size. Those frames are
        // skipped without claiming a slot.
        if (target == null || target.field_1482 < session.width || target.field_1481 < session.height) {
            return; // the window is not yet the requested size
        }
        if (session.pending.get() >= MAX_PENDING) {
            session.encoderBusy++;
            return;
        }
        // The slot is claimed before the readback finishes. A failed or recycled readback leaves
        // that slot to be filled by repeating the previous frame.
        session.lastSlot = slot;
        session.pending.incrementAndGet();
        long frameSlot = slot;
        // Reuses a returned buffer rather than allocating frameBytes for every frame.
        byte[] bytes = session.pool.poll();
        if (bytes == null) {
            bytes = new byte[session.frameBytes];
        }
        byte[] frame = bytes;
        try {
            AgentReadback.read(target, session.width, session.height, frame,
                    () -> session.accept(frameSlot, frame),
                    error -> session.reject(frame, "frame readback failed: " + error));
        } catch (Throwable t) {
            session.reject(frame, "frame readback failed: " + t);
        }
    }

    /** {@code record_stop}: stop, finish the file, and resolve when it is written. */
    public static CompletableFuture<JsonObject> stop(class_310 minecraft) {
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        // Runs on the render thread, the same thread as onFrameEnd, so active and finished are not
        // read and written from two threads.
        minecraft.execute(() -> {
            if (active == null) {
                // Already stopped on its limit: resolve with that result.
                CompletableFuture<JsonObject> done = finished;
                // A limit-stopped result is handed out once. A second record_stop gets "no
                // recording is running".
                finished = null;
                if (done != null) {
                    done.whenComplete((json, error) -> {
                        if (error != null) {
                            result.completeExceptionally(error);
                        } else {
                            result.complete(json);
                        }
                    });
                } else {
                    result.completeExceptionally(new AgentException("BAD_ARGS", "no recording is running"));
                }
                return;
            }
            stopNow(minecraft).whenComplete((json, error) -> {
                if (error != null) {
                    result.completeExceptionally(error);
                } else {
                    result.complete(json);
                }
            });
        });
        return result;
    }

    /** Render thread. Tears capture down and finalizes the file off-thread. */
    private static CompletableFuture<JsonObject> stopNow(class_310 minecraft) {
        // Clearing active first makes every later onFrameEnd return at once.
        Session session = active;
        active = null;
        long stopNs = System.nanoTime();
        // Audio is detached here on the render thread, before finish closes the PCM stream on
        // another thread. The returned count decides whether to mux.
        long audioFrames = AgentAudio.detach(session.audioSink); // render thread
        if (session.saved != null) {
            Compat.setRenderSize(minecraft, session.saved[0], session.saved[1], session.saved[2]);
        }
        Compat.setHudHidden(minecraft, session.hudWas);

        // The last complete slot before the stop.
        long lastSlot = Math.max(0L, (stopNs - session.startNs) * session.fps / 1_000_000_000L - 1);
        // finish blocks for up to minutes, so it runs off the render thread. The checked
        // AgentException is wrapped because a Supplier cannot throw it.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return session.finish(lastSlot, (stopNs - session.startNs) / 1e9, audioFrames);
            } catch (AgentException e) {
                throw new CompletionException(e);
            }
        });
    }

    static String ffmpegPath() {
        String configured = System.getProperty("espectral.ffmpeg");
        // The configured path is used only if it is an executable file. Otherwise "ffmpeg" is
        // looked up on PATH when the process starts.
        if (configured != null && !configured.isBlank() && new File(configured).canExecute()) {
            return configured;
        }
        return "ffmpeg"; // from PATH
    }

    /**
     * One encoder candidate: the flags placed before {@code -i}, and the codec with its
     * quality flags.
     */
    private record Encoder(String name, List<String> beforeInput, List<String> output) {}

    /** The software fallback, used until a hardware encoder is found. */
    private static final Encoder X264 = new Encoder("libx264", List.of(), List.of(
            "-c:v", "libx264", "-preset", "superfast", "-crf", "18", "-pix_fmt", "yuv420p"));

    /**
     * Written by the probe thread and read by startEncoder on the render thread.
     */
    private static volatile Encoder encoder = X264;
    private static boolean probed;

    /**
     * Probe the hardware encoders once, on a background thread. Until it finishes — or if it
     * finds nothing — recordings use libx264.
     */
    static synchronized void probeEncodersAsync() {
        if (probed) {
            return;
        }
        probed = true;
        // Candidates are tried one after another, each for up to 10 s, and the first that succeeds
        // wins.
        Thread thread = new Thread(() -> {
            String ffmpeg = ffmpegPath();
            for (Encoder candidate : hardwareCandidates()) {
                if (probe(ffmpeg, candidate)) {
                    encoder = candidate;
                    LOGGER.info("agent: live recordings use {}", candidate.name());
                    return;
                }
            }
            LOGGER.info("agent: no hardware H.264 encoder; live recordings use libx264");
        }, "espectral-agent-encoder-probe");
        thread.setDaemon(true);
        thread.start();
    }

    private static List<Encoder> hardwareCandidates() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<Encoder> list = new ArrayList<>();
        // On macOS only VideoToolbox is tried.
        if (os.contains("mac")) {
            list.add(new Encoder("h264_videotoolbox", List.of(),
                    List.of("-c:v", "h264_videotoolbox", "-q:v", "65", "-pix_fmt", "yuv420p")));
            return list;
        }
        list.add(new Encoder("h264_nvenc", List.of(),
                List.of("-c:v", "h264_nvenc", "-preset", "p4", "-cq", "20", "-pix_fmt", "yuv420p")));
        if (os.contains("win")) {
            list.add(new Encoder("h264_amf", List.of(),
                    List.of("-c:v", "h264_amf", "-rc", "cqp", "-qp_i", "20", "-qp_p", "20",
                            "-pix_fmt", "yuv420p")));
        } else if (new File("/dev/dri/renderD128").exists()) {
            list.add(new Encoder("h264_vaapi", List.of("-vaapi_device", "/dev/dri/renderD128"),
                    List.of("-vf", "hwupload,scale_vaapi=format=nv12", "-c:v", "h264_vaapi", "-qp", "20")));
        }
        list.add(new Encoder("h264_qsv", List.of(),
                List.of("-c:v", "h264_qsv", "-global_quality", "20", "-pix_fmt", "nv12")));
        return list;
    }

    /** Can this encoder encode a few test frames through this ffmpeg? */
    private static boolean probe(String ffmpeg, Encoder candidate) {
        List<String> cmd = new ArrayList<>(List.of(ffmpeg, "-hide_banner", "-loglevel", "error"));
        cmd.addAll(candidate.beforeInput());
        // A short generated black clip in RGBA, like the real input. Five frames are encoded to a
        // null output, and exit code 0 means the encoder is usable.
        cmd.addAll(List.of("-f", "lavfi", "-i", "color=black:s=320x240:r=30:d=0.3,format=rgba"));
        cmd.addAll(candidate.output());
        cmd.addAll(List.of("-frames:v", "5", "-f", "null", "-"));
        try {
            Process process = new ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** All mutable capture state. One recording at a time. */
    private static final class Session {
        final Path out;
        final Path video;
        final Path pcm;
        final Path log;
        final String ffmpeg;
        final int width;
        final int height;
        final int fps;
        final int maxSeconds;
        final int frameBytes;
        String encoderName;
        // Handoff: readbacks queue slotted frames, one writer thread puts them into ffmpeg
        // in order and fills gaps by repeating the previous frame.
        final AtomicInteger pending = new AtomicInteger();
        final BlockingQueue<Object[]> queue = new ArrayBlockingQueue<>(8);
        /**
         * Recycled frame buffers. When the pool is full, pool.offer drops a buffer and it is not
         * reused.
         */
        final BlockingQueue<byte[]> pool = new ArrayBlockingQueue<>(MAX_PENDING + 3);
        Process process;
        OutputStream stdin;
        Thread writer;

        int[] saved; // window width,height,gui scale, when a custom size was set
        boolean hudWas;
        OutputStream audioOut;
        AgentAudio.Sink audioSink;
        String audioNote;

        long startNs;
        /**
         * -1 so that slot 0 is captured.
         */
        long lastSlot = -1;
        long gameFrames;  // frames the game rendered while recording
        long encoderBusy; // frames skipped because too many were pending or the queue was full
        volatile String failed;

        // Writer-thread state.
        long nextSlot;
        long unique;
        long repeats;
        byte[] previous;
        /**
         * Long.MAX_VALUE means still recording. finish sets it from another thread.
         */
        volatile long endSlot = Long.MAX_VALUE;

        Session(Path out, Path video, Path pcm, Path log, String ffmpeg,
                int width, int height, int fps, int maxSeconds) {
            this.out = out;
            this.video = video;
            this.pcm = pcm;
            this.log = log;
            this.ffmpeg = ffmpeg;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.maxSeconds = maxSeconds;
            // RGBA at 4 bytes per pixel, e.g. 1920×1080 gives 8,294,400 bytes. 7680×7680 gives
            // 235,929,600, which still fits an int.
            this.frameBytes = width * height * 4;
        }

        void startEncoder() throws IOException {
            Encoder chosen = encoder;
            encoderName = chosen.name();
            List<String> cmd = new ArrayList<>(List.of(
                    ffmpeg, "-hide_banner", "-loglevel", "error", "-y"));
            cmd.addAll(chosen.beforeInput());
            cmd.addAll(List.of(
                    "-f", "rawvideo", "-pix_fmt", "rgba",
                    "-s", width + "x" + height, "-framerate", Integer.toString(fps),
                    "-i", "-", "-an"));
            cmd.addAll(chosen.output());
            cmd.addAll(List.of("-movflags", "+faststart", video.toString()));
            process = new ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile())
                    .start();
            stdin = process.getOutputStream();
            writer = new Thread(this::writeLoop, "espectral-agent-record");
            writer.setDaemon(true);
            writer.start();
        }

        /** Readback thread: hand the frame off, or recycle when the queue is full. */
        void accept(long slot, byte[] frame) {
            if (!queue.offer(new Object[] { slot, frame })) {
                pool.offer(frame);
                encoderBusy++;
            }
            // Decrement only after the frame is queued, so the writer never sees pending at zero
            // while this frame is still on its way into the queue.
            pending.decrementAndGet();
        }

        void reject(byte[] frame, String why) {
            // Once failed is set, onFrameEnd captures nothing more, and finish reports the message
            // as a warning.
            failed = why;
            pool.offer(frame);
            pending.decrementAndGet();
        }

        private void writeLoop() {
            try {
                while (true) {
                    // The timeout lets the loop notice endSlot being set even when no further
                    // frames arrive.
                    Object[] item = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (item != null) {
                        long slot = (long) item[0];
                        byte[] frame = (byte[]) item[1];
                        // Frames captured after the stop point are dropped, so the video ends at
                        // endSlot.
                        if (slot > endSlot) {
                            pool.offer(frame);
                            continue;
                        }
                        // Fill skipped slots with the previous frame.
                        while (previous != null && nextSlot < slot) {
                            stdin.write(previous);
                            repeats++;
                            nextSlot++;
                        }
                        stdin.write(frame);
                        unique++;
                        nextSlot = slot + 1;
                        if (previous != null) {
                            pool.offer(previous);
                        }
                        previous = frame;
                    } else if (endSlot != Long.MAX_VALUE && pending.get() == 0 && queue.isEmpty()) {
                        while (previous != null && nextSlot <= endSlot) {
                            stdin.write(previous);
                            repeats++;
                            nextSlot++;
                        }
                        break;
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                failed = "ffmpeg stopped accepting frames: " + e.getMessage();
            } finally {
                try {
                    // Closing stdin gives ffmpeg end of input so it writes the file. This runs in
                    // finally so ffmpeg also finishes after a write failure.
                    stdin.close();
                } catch (IOException ignored) {
                }
            }
        }

        JsonObject finish(long lastSlot, double seconds, long audioFrames) throws AgentException {
            // Set first so the writer can pad to the end and exit while this thread waits for it.
            endSlot = lastSlot;
            try {
                long deadline = System.nanoTime() + 5_000_000_000L;
                // Waits up to 5 s for in-flight readbacks, then up to 30 s for the writer and 120
                // s for ffmpeg.
                while (pending.get() > 0 && System.nanoTime() < deadline) {
                    Thread.sleep(10);
                }
                writer.join(30_000);
                if (!process.waitFor(120, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    throw new AgentException("FAILED", "ffmpeg did not finish encoding");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AgentException("FAILED", "interrupted while finishing the recording");
            } finally {
                // Closed here, so the PCM file is not left open when a wait above failed.
                if (audioOut != null) {
                    try {
                        audioOut.close();
                    } catch (IOException e) {
                        // Closing the PCM stream failed.
                        audioNote = "none: " + e.getMessage();
                    }
                }
            }
            if (process.exitValue() != 0 || !Files.isRegularFile(video)) {
                throw new AgentException("FAILED", "ffmpeg failed (exit " + process.exitValue() + "): "
                        + tail(log));
            }
            try {
                // With audio, the muxed file becomes out and the video-only file is removed.
                // Without audio, the video file is renamed to out.
                if (audioOut != null && audioFrames > 0) {
                    mux();
                    Files.deleteIfExists(video);
                } else {
                    if (audioOut != null) {
                        audioNote = "none: no audio frames were rendered";
                    }
                    Files.move(video, out, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.deleteIfExists(pcm);
                // Reached only on success. After any failure above, the log is left in place for
                // inspection.
                Files.deleteIfExists(log);
            } catch (IOException | InterruptedException e) {
                throw new AgentException("FAILED", "could not finish " + out.getFileName() + ": " + e.getMessage());
            }

            JsonObject json = new JsonObject();
            json.addProperty("video_path", AgentCapture.relative(out));
            // Two decimals, e.g. 12.3456 s gives 12.35.
            json.addProperty("duration_s", Math.round(seconds * 100.0) / 100.0);
            json.addProperty("frames", unique + repeats); // what the file holds
            json.addProperty("dropped", repeats); // slots filled by repeating the previous frame
            // Rates actually achieved in real time, distinct from the set rate.
            json.addProperty("achieved_fps", seconds > 0 ? Math.round(unique / seconds * 10.0) / 10.0 : 0.0);
            json.addProperty("game_fps", seconds > 0 ? Math.round(gameFrames / seconds * 10.0) / 10.0 : 0.0);
            json.addProperty("encoder_busy", encoderBusy);
            json.addProperty("encoder", encoderName);
            json.addProperty("width", width);
            json.addProperty("height", height);
            json.addProperty("fps", fps);
            json.addProperty("audio", audioNote);
            // A mid-recording capture failure keeps what was written, and says so.
            if (failed != null) {
                json.addProperty("warning", failed);
            }
            return json;
        }

        private void mux() throws IOException, InterruptedException, AgentException {
            // PCM is read as 16-bit little-endian, 48 kHz stereo. Video is copied, not re-encoded,
            // and -shortest trims to the shorter stream.
            List<String> cmd = List.of(ffmpeg, "-hide_banner", "-loglevel", "error", "-y",
                    "-i", video.toString(),
                    "-f", "s16le", "-ar", Integer.toString(AgentAudio.RATE), "-ac", Integer.toString(2),
                    "-i", pcm.toString(),
                    "-map", "0:v:0", "-map", "1:a:0",
                    "-c:v", "copy", "-c:a", "aac", "-b:a", "192k",
                    "-shortest", "-movflags", "+faststart", out.toString());
            // Redirecting to the log file truncates it, so tail reports the mux's own errors.
            Process mux = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            if (!mux.waitFor(120, TimeUnit.SECONDS)) {
                mux.destroyForcibly();
                throw new AgentException("FAILED", "ffmpeg did not finish muxing the audio");
            }
            if (mux.exitValue() != 0) {
                throw new AgentException("FAILED", "audio mux failed: " + tail(log));
            }
        }

        private static String tail(Path file) {
            try {
                String text = Files.readString(file).strip();
                // Only the last 400 characters go into the error message.
                return text.length() > 400 ? text.substring(text.length() - 400) : text;
            } catch (IOException e) {
                return "(no ffmpeg log)";
            }
        }
    }
}
