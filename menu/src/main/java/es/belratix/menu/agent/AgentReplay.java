/*
 * Lists Replay Mod recordings and renders a time range of one into an MP4, reaching Replay Mod
 * only through reflection, and keeps a raw PCM audio sidecar of live play so clips can carry game
 * audio. start validates the arguments, builds camera keyframes, opens the replay and stores a Job
 * as current and in JOBS. awaitWorld then polls until the replay is ready, render runs
 * VideoRenderer through runLaterWithoutLock, and finish muxes or moves the file on a background
 * task. The job's future, completed on success and by fail, is what busy and status read.
 * onClientTick separately opens and closes the sidecar that sidecarFor later matches to a replay
 * by date.
 */
package es.belratix.menu.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import es.belratix.menu.Compat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video clips rendered from Replay Mod recordings, driven through Replay Mod's classes by
 * reflection.
 *
 * <p>While a world is loaded outside a replay, the live game audio is written to a raw PCM
 * sidecar file; after a clip is rendered, the matching sidecar is cut to the clip range and
 * muxed into the video with ffmpeg. A replay with no sidecar exports silent and reports it.
 */
public final class AgentReplay {
    private static final Logger LOGGER = LoggerFactory.getLogger("espectral-client");
    /**
     * Stamps job ids and output names down to the millisecond; the id, the final .mp4 and the
     * intermediate .video.mp4 all derive from one stamp, so they always match each other.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    /**
     * Fully qualified Replay Mod class names, each loaded with Class.forName at call time rather
     * than referenced directly, so this class can load when the mod is absent.
     */
    private static final String REPLAY_MOD = "com.replaymod.core.ReplayMod";
    private static final String REPLAY = "com.replaymod.replay.ReplayModReplay";
    private static final String SP_TIMELINE = "com.replaymod.simplepathing.SPTimeline";
    private static final String INTERPOLATOR = "com.replaymod.simplepathing.InterpolatorType";
    private static final String SETTINGS = "com.replaymod.render.RenderSettings";
    private static final String RENDERER = "com.replaymod.render.rendering.VideoRenderer";
    private static final String TIMELINE =
        "com.replaymod.replaystudio.pathing.path.Timeline";
    private static final String HANDLER = "com.replaymod.replay.ReplayHandler";
    private static final String COLOR =
        "com.replaymod.lib.de.johni0702.minecraft.gui.utils.lwjgl.ReadableColor";
    /// One orbit camera keyframe every quarter second.
    private static final double ORBIT_STEP_S = 0.25;
    /// How long a render waits for the replay's world to load.
    private static final long LOAD_TIMEOUT_MS = 90_000;
    /// Sidecars older than this are pruned when a new recording's sidecar opens.
    private static final long SIDECAR_KEEP_MS = 7L * 24 * 3600 * 1000;

    /**
     * Every job started in this process, keyed by id, so status can still report finished or
     * failed clips; nothing in this class removes entries.
     */
    private static final Map<String, Job> JOBS = new ConcurrentHashMap<>();

    /** The clip currently loading/rendering (one at a time: Replay Mod renders one replay). */
    private static volatile Job current;
    /** The live recording's audio sidecar, with its output stream. */
    private static AgentAudio.Sink sidecar;
    /**
     * The buffered file stream beneath sidecar; stopSidecar detaches the sink first and only then
     * closes this stream.
     */
    private static java.io.OutputStream sidecarOut;

    private AgentReplay() {}

    /** The Replay Mod API is present. */
    public static boolean available() {
        // Only checks that the class can be loaded; the instance field is read separately by
        // handler.
        try {
            Class.forName(REPLAY);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** A clip is loading or rendering. */
    public static boolean busy() {
        // Reads the volatile field once so the null check and the isDone call see the same job. A
        // job whose future completed, by success or failure, no longer counts, which lets the next
        // start through.
        Job job = current;
        return job != null && !job.future.isDone();
    }

    // ── replays ────────────────────────────────────────────────────────────────

    /**
     * Every replay under {@code replay_recordings} with its duration, date, world and whether
     * an audio sidecar exists for it.
     */
    public static JsonObject list(class_310 client) throws AgentException {
        // Throws NO_REPLAYMOD before touching the folder, so the listing fails when the mod is
        // missing even if recordings exist.
        requireReplayMod();
        JsonArray replays = new JsonArray();
        for (Path mcpr : replayFiles(client)) {
            JsonObject meta = meta(mcpr);
            // Recordings whose metaData.json is missing, unparsable or lacks duration or date are
            // skipped instead of failing the whole listing.
            if (meta == null) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("name", stem(mcpr));
            // duration is stored in milliseconds, e.g. 93500 becomes 93.5.
            entry.addProperty("duration_s", meta.get("duration").getAsLong() / 1000.0);
            // date is epoch milliseconds, written as an ISO-8601 UTC instant by Instant.toString.
            entry.addProperty("date", java.time.Instant.ofEpochMilli(meta.get("date").getAsLong()).toString());
            // Gson writes a null string as JSON null, so recordings without serverName still get a
            // world key.
            entry.addProperty("world", meta.has("serverName") ? meta.get("serverName").getAsString() : null);
            // Uses the same 15 s date matching that start uses, so this flag tells, at listing
            // time, whether a clip with audio enabled would find a sidecar.
            entry.addProperty("audio", sidecarFor(client, meta.get("date").getAsLong()) != null);
            replays.add(entry);
        }
        JsonObject json = new JsonObject();
        json.add("replays", replays);
        return json;
    }

    /** Every {@code .mcpr} up to one folder below {@code replay_recordings}, by file name descending. */
    private static List<Path> replayFiles(class_310 client) throws AgentException {
        // A missing replay_recordings folder under field_1697 yields an empty list, not an error.
        Path dir = client.field_1697.toPath().resolve("replay_recordings");
        List<Path> files = new ArrayList<>();
        if (!Files.isDirectory(dir)) {
            return files;
        }
        // Depth 2 covers the folder itself, its direct entries and one level of subfolders; deeper
        // files are not found.
        try (Stream<Path> entries = Files.walk(dir, 2)) {
            // Sorting compares only file names, not their folders, in descending order.
            entries.filter(p -> p.getFileName().toString().endsWith(".mcpr") && Files.isRegularFile(p))
                .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                .forEach(files::add);
        } catch (IOException e) {
            throw new AgentException("FAILED", "cannot list replay_recordings: " + e.getMessage());
        }
        return files;
    }

    /** {@code metaData.json} of a recording, or null when absent/unreadable. */
    private static JsonObject meta(Path mcpr) {
        // Any failure, such as a file that is not a zip, bad JSON or a non-object root, falls to
        // the catch and yields null, which callers treat like a missing entry.
        try (ZipFile zip = new ZipFile(mcpr.toFile())) {
            ZipEntry entry = zip.getEntry("metaData.json");
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                JsonElement json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                JsonObject meta = json.getAsJsonObject();
                // list and start dereference duration and date without checks, so metadata lacking
                // either is rejected here.
                return meta.has("duration") && meta.has("date") ? meta : null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The file name without the container extension. */
    private static String stem(Path file) {
        String name = file.getFileName().toString();
        // Removes the five characters of .mcpr, e.g. a.mcpr gives a; start matches its replay
        // argument against this stem.
        return name.endsWith(".mcpr") ? name.substring(0, name.length() - 5) : name;
    }

    // ── sidecar: live game audio, retained for muxing ──────────────────────────

    /**
     * Keeps an audio sidecar open while a world is loaded outside a replay and closes it
     * otherwise; called every client tick.
     */
    public static void onClientTick(class_310 client) {
        // A sidecar is wanted only when field_1687 is non-null, Replay Mod is present and no
        // replay is open, so replay playback itself is never written to a sidecar.
        boolean recordingWorld = client.field_1687 != null && available() && !inReplay();
        // When startSidecar fails, sidecar stays null and the next tick tries again; while the
        // audio tap reports an unavailable reason, no attempt is made.
        if (recordingWorld && sidecar == null && AgentAudio.unavailableReason() == null) {
            startSidecar(client);
        } else if (!recordingWorld && sidecar != null) {
            stopSidecar();
        }
    }

    /** A fresh sidecar file named by its start time. */
    private static void startSidecar(class_310 client) {
        try {
            // The directory is created first so both pruning and the new file have somewhere to
            // live.
            Path dir = sidecarDir(client);
            Files.createDirectories(dir);
            // Old sidecars are pruned only here, when a new sidecar opens, not on a timer.
            pruneSidecars(dir);
            // The file name is the start time in epoch milliseconds, e.g. 123456.pcm; sidecarStart
            // parses it back and sidecarFor matches it against a replay's date.
            long now = System.currentTimeMillis();
            sidecarOut = new java.io.BufferedOutputStream(
                Files.newOutputStream(dir.resolve(now + ".pcm")), 64 * 1024);
            sidecar = AgentAudio.attach(sidecarOut);
        } catch (IOException e) {
            // Failure only logs, leaving sidecar null for the retry on a later tick.
            LOGGER.warn("agent: replay audio sidecar unavailable: {}", e.toString());
        }
    }

    /** Close the live sidecar. */
    private static void stopSidecar() {
        AgentAudio.detach(sidecar);
        sidecar = null;
        try {
            // A close failure is swallowed; the field is cleared either way so the next world can
            // open a fresh sidecar.
            sidecarOut.close();
        } catch (IOException ignored) {
            // best-effort close
        }
        sidecarOut = null;
    }

    /** {@code <captures>/replay-audio} beside the capture bundles. */
    private static Path sidecarDir(class_310 client) {
        return AgentCapture.capturesDir(client).resolve("replay-audio");
    }

    /** Drop sidecars older than {@link #SIDECAR_KEEP_MS}. */
    private static void pruneSidecars(Path dir) {
        // SIDECAR_KEEP_MS is seven days, 604800000 ms, compared against the start time in each
        // file name rather than the file's modification time.
        long cutoff = System.currentTimeMillis() - SIDECAR_KEEP_MS;
        try (Stream<Path> files = Files.list(dir)) {
            // Names that do not parse as a positive number before .pcm give -1, so those files and
            // any other files in the folder are left alone.
            files.filter(p -> sidecarStart(p) > 0 && sidecarStart(p) < cutoff)
                .forEach(p -> {
                    try {
                        // Each deletion failure is skipped on its own, so one undeletable file
                        // does not stop the rest.
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                        // best-effort
                    }
                });
        } catch (IOException ignored) {
            // pruning is best-effort
        }
    }

    /** The epoch-ms start encoded in a sidecar file name, or -1. */
    private static long sidecarStart(Path file) {
        // e.g. 123456.pcm gives 123456, while notes.pcm or 123456.wav give -1.
        String name = file.getFileName().toString();
        if (!name.endsWith(".pcm")) {
            return -1;
        }
        try {
            // Strips the four characters of .pcm before parsing.
            return Long.parseLong(name.substring(0, name.length() - 4));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The sidecar whose start time is closest to the replay's date, within 15 s, or null. */
    private static Path sidecarFor(class_310 client, long replayDate) {
        Path dir = sidecarDir(client);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> files = Files.list(dir)) {
            // Only sidecars started within 15000 ms either side of the replay date qualify, and
            // the nearest wins; e.g. with sidecars 4000 ms before and 9000 ms after the date, the
            // first is chosen.
            return files.filter(p -> sidecarStart(p) > 0 && Math.abs(sidecarStart(p) - replayDate) < 15_000)
                .min((a, b) -> Long.compare(Math.abs(sidecarStart(a) - replayDate), Math.abs(sidecarStart(b) - replayDate)))
                .orElse(null);
        } catch (IOException e) {
            // A listing failure means no audio rather than an error.
            return null;
        }
    }

    // ── clip: start ────────────────────────────────────────────────────────────

    /**
     * Open the replay and schedule the render; returns immediately with the job id to poll
     * with {@link #status}. Presets: {@code short} (1080×1920) and {@code landscape}
     * (1920×1080), at 60 fps unless {@code fps} is given.
     */
    public static JsonObject start(class_310 client, AgentArgs args) throws AgentException {
        // All argument checks, including the camera, run before any side effect: the shader switch
        // and opening the replay happen only after every argument is valid.
        requireReplayMod();
        if (busy()) {
            // Only one job can be loading or rendering at a time because current holds a single
            // job.
            throw new AgentException("BUSY", "a clip is already rendering (job " + current.id + ")");
        }
        if (AgentRecorder.recording()) {
            throw new AgentException("BUSY", "a live recording is running; record_stop first");
        }
        if (client.field_1687 != null) {
            // Opening a replay while a world is loaded would lose that world's recording.
            throw new AgentException("BAD_ARGS",
                "leave the world first (disconnect): a replay opens its own world, and Replay Mod only saves the recording of a world you left");
        }
        String name = args.requiredString("replay");
        Path file = null;
        // The loop keeps scanning after a match, so when several recordings in different
        // subfolders share a stem, the last one in the descending-name order is used.
        for (Path candidate : replayFiles(client)) {
            if (stem(candidate).equals(name)) {
                file = candidate;
            }
        }
        if (file == null) {
            throw new AgentException("BAD_ARGS", "no replay '" + name + "' (see the replays tool)");
        }
        JsonObject meta = meta(file);
        if (meta == null) {
            throw new AgentException("FAILED", "unreadable replay " + name);
        }
        // Recording length in milliseconds, used below to bound the requested clip range.
        long replayMs = meta.get("duration").getAsLong();

        String presetName = args.string("preset", "short");
        int width;
        int height;
        int fps;
        switch (presetName) {
            case "short" -> {
                width = 1080;
                height = 1920;
                fps = 60;
            }
            case "landscape" -> {
                width = 1920;
                height = 1080;
                fps = 60;
            }
            default -> throw new AgentException("BAD_ARGS", "clip presets: short, landscape");
        }
        // An explicit fps overrides the preset's 60 before the 1…120 range check, so both sources
        // are bounded.
        fps = args.optInt("fps", fps);
        if (fps < 1 || fps > 120) {
            throw new AgentException("BAD_ARGS", "fps must be 1…120");
        }

        // start_s defaults to 0 while duration_s is mandatory; number reports a missing duration_s
        // as not a number.
        double startS = args.has("start_s") ? number(args, "start_s") : 0.0;
        double durationS = number(args, "duration_s");
        if (startS < 0 || durationS <= 0 || durationS > 120) {
            throw new AgentException("BAD_ARGS", "start_s ≥ 0 and 0 < duration_s ≤ 120");
        }
        // Seconds are rounded to whole milliseconds, e.g. start_s 12.5 and duration_s 8 give 12500
        // and 8000 ms.
        long startMs = Math.round(startS * 1000);
        long durationMs = Math.round(durationS * 1000);
        // The range must end inside the recording: with a 60000 ms replay, a start of 55000 plus a
        // duration of 8000 is 63000 and is rejected.
        if (startMs + durationMs > replayMs) {
            throw new AgentException("BAD_ARGS",
                "the replay is " + (replayMs / 1000.0) + " s long; start_s + duration_s exceeds it");
        }

        // Keyframes are built and validated before anything changes state, so a bad camera
        // argument leaves the shader pack and the client untouched.
        List<double[]> keyframes = camera(args, durationMs);

        // Apply the requested shader pack before rendering.
        if (args.has("shaders")) {
            JsonObject shaderArgs = new JsonObject();
            shaderArgs.addProperty("pack", args.requiredString("shaders"));
            try {
                // The pack is applied before the replay opens, and nothing in this class switches
                // it back after the clip.
                AgentShaders.applyNow(new AgentArgs(shaderArgs));
            } catch (AgentException e) {
                // already a tool error — surface as is
                throw e;
            } catch (Exception e) {
                // Other exceptions are unwrapped to their root cause so the tool error shows the
                // underlying reason.
                throw new AgentException("FAILED", "could not apply shaders: " + rootMessage(e));
            }
        }

        Path dir = AgentCapture.capturesDir(client);
        String stamp = LocalDateTime.now().format(STAMP);
        // out is the final clip and video the intermediate that Replay Mod writes; finish either
        // muxes video into out or moves it there.
        Job job = new Job(
            "clip-" + stamp,
            file,
            dir.resolve("clip-" + stamp + ".mp4"),
            // Intermediate video-only file; replaced by the final export.
            dir.resolve("clip-" + stamp + ".video.mp4"),
            width, height, fps, startMs, durationMs, keyframes,
            args.bool("audio", true) ? sidecarFor(client, meta.get("date").getAsLong()) : null,
            meta.get("date").getAsLong());
        // Kept separately because a null sidecar alone cannot tell audio being disabled from no
        // sidecar being found, and finish reports those two cases differently.
        job.audioWanted = args.bool("audio", true);

        // Open the replay.
        try {
            Files.createDirectories(dir);
            // A null instance makes the getClass call throw, which the catch turns into a FAILED
            // error.
            Object replay = Class.forName(REPLAY).getField("instance").get(null);
            // Loading is not awaited here; awaitWorld polls for readiness afterwards.
            replay.getClass().getMethod("startReplay", File.class).invoke(replay, file.toFile());
        } catch (Exception e) {
            throw new AgentException("FAILED", "Replay Mod could not open " + name + ": " + rootMessage(e));
        }
        // The job is registered only after the replay opened, so a failed open leaves no job
        // behind and busy stays false.
        JOBS.put(job.id, job);
        current = job;
        // loadingSince starts the 90 s load timeout that awaitWorld checks.
        job.loadingSince = System.currentTimeMillis();
        // Wait for the replay's world to load.
        AgentFrames.after(1, () -> awaitWorld(client, job));

        JsonObject json = new JsonObject();
        json.addProperty("job", job.id);
        // Estimated from the clip length, e.g. 8000 ms at 60 fps gives 480 frames; status later
        // reports the renderer's own count while rendering.
        json.addProperty("total_frames", (int) (durationMs * fps / 1000));
        return json;
    }

    /** Poll for the loaded world, then prepare timeline + settings and start the render. */
    private static void awaitWorld(class_310 client, Job job) {
        try {
            // Readiness needs a replay handler plus non-null field_1687 and field_1724; until all
            // three exist the method re-queues itself with AgentFrames.after.
            if (handler() == null || client.field_1687 == null || client.field_1724 == null) {
                // Measured from loadingSince: once more than 90000 ms pass without readiness, the
                // job fails and any open replay is closed.
                if (System.currentTimeMillis() - job.loadingSince > LOAD_TIMEOUT_MS) {
                    job.fail("the replay did not load within 90 s");
                    endReplay();
                    return;
                }
                AgentFrames.after(5, () -> awaitWorld(client, job));
                return;
            }
            // Timeline and settings are built here, before the render is queued, so reflection
            // errors fail the job through the catch below rather than inside Replay Mod's
            // callback.
            Object timeline = timeline(job);
            Object settings = settings(job);
            // Hand the render to Replay Mod's runLaterWithoutLock.
            Object core = Class.forName(REPLAY_MOD).getField("instance").get(null);
            core.getClass().getMethod("runLaterWithoutLock", Runnable.class)
                .invoke(core, (Runnable) () -> render(client, job, settings, timeline));
        } catch (Throwable t) {
            job.fail("could not prepare the render: " + rootMessage(t));
            endReplay();
        }
    }

    /** Render the clip with Replay Mod's VideoRenderer, then close the replay. */
    private static void render(class_310 client, Job job, Object settings, Object timeline) {
        // Timing covers the whole render including renderer construction and is stored in finally
        // whatever the outcome.
        long started = System.currentTimeMillis();
        boolean ok = false;
        try {
            // Clear the current screen before rendering; a failure here is not fatal.
            try {
                Compat.open(client, null);
            } catch (Throwable ignored) {
                // render anyway
            }
            // The constructor is looked up by its three parameter types, each loaded by name.
            Constructor<?> ctor = Class.forName(RENDERER).getConstructor(
                Class.forName(SETTINGS), Class.forName(HANDLER), Class.forName(TIMELINE));
            // handler() is read again here, at render time, rather than carried over from
            // awaitWorld.
            Object renderer = ctor.newInstance(settings, handler(), timeline);
            // Publishing the renderer lets status read live frame counts while renderVideo runs.
            job.renderer = renderer;
            job.state = "rendering";
            // Success needs both a true return from renderVideo and hasFailed returning false.
            ok = (Boolean) renderer.getClass().getMethod("renderVideo").invoke(renderer);
            if ((Boolean) renderer.getClass().getMethod("hasFailed").invoke(renderer)) {
                ok = false;
            }
        } catch (Throwable t) {
            job.fail("Replay Mod render failed: " + rootMessage(t));
        } finally {
            job.renderSeconds = (System.currentTimeMillis() - started) / 1000.0;
            // The replay is closed on success, failure or exception, before the job's outcome is
            // decided.
            endReplay();
        }
        // A failure recorded by the catch above already completed the future; returning here keeps
        // that message instead of overwriting it with the generic one below.
        if (job.future.isDone()) {
            return; // the job already failed
        }
        // A true result without the intermediate file on disk still counts as a failed render.
        if (ok && Files.isRegularFile(job.video)) {
            // Muxing reads the whole audio sidecar — keep it off the game thread.
            CompletableFuture.runAsync(() -> finish(job));
        } else {
            job.fail("Replay Mod reported a failed render (see the game log / export.log)");
        }
    }

    /** Off tick: move the video into place, muxing in the retained game audio when present. */
    private static void finish(Job job) {
        try {
            if (job.sidecar != null) {
                // Position of the clip start within the sidecar (raw s16le, 48 kHz, stereo):
                // the replay's offset from the sidecar start plus the clip start. A negative
                // offset means the sidecar started late and is padded with silence.
                double offsetS = (job.startMs + (job.replayDate - sidecarStart(job.sidecar))) / 1000.0;
                double durationS = job.durationMs / 1000.0;
                // atrim with asetpts resets timestamps to zero at the cut; the adelay branch
                // delays all channels and then trims to the clip length.
                String filter = offsetS >= 0
                    ? "atrim=start=" + offsetS + ":duration=" + durationS + ",asetpts=PTS-STARTPTS"
                    : "adelay=" + Math.round(-offsetS * 1000) + ":all=1,atrim=duration=" + durationS;
                // Input 0 is the silent intermediate video and input 1 the raw sidecar described
                // by -f, -ar and -ac; video is copied unchanged, audio is encoded to AAC, and apad
                // with -shortest make the audio exactly as long as the video.
                List<String> cmd = List.of(
                    AgentRecorder.ffmpegPath(), "-hide_banner", "-loglevel", "error", "-y",
                    "-i", job.video.toString(),
                    "-f", "s16le", "-ar", Integer.toString(AgentAudio.RATE), "-ac", Integer.toString(2),
                    "-i", job.sidecar.toString(),
                    "-filter_complex", "[1:a]" + filter + ",apad[a]",
                    "-map", "0:v:0", "-map", "[a]",
                    "-c:v", "copy", "-c:a", "aac", "-b:a", "192k",
                    "-shortest", "-movflags", "+faststart",
                    job.out.toString());
                // stderr is merged into stdout so one read captures all of ffmpeg's diagnostics.
                Process mux = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                // Reading the output to its end before waiting drains the pipe, so ffmpeg cannot
                // stall on a full buffer; the read returns only once ffmpeg closes its output.
                String log = new String(mux.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                // A timeout or nonzero exit becomes an IOException carrying ffmpeg's log, which
                // the catch below reports through fail.
                if (!mux.waitFor(120, TimeUnit.SECONDS) || mux.exitValue() != 0) {
                    throw new IOException("audio mux failed: " + log.strip());
                }
                // The intermediate is removed only after a successful mux.
                Files.deleteIfExists(job.video);
                job.audioNote = "game (recorded alongside the replay)";
            } else {
                // Without audio the intermediate becomes the final file, replacing any existing
                // file of that name.
                Files.move(job.video, job.out, StandardCopyOption.REPLACE_EXISTING);
                job.audioNote = job.audioWanted ? "none: no audio sidecar for this replay "
                    + "(it was recorded outside an agent launch or without the loopback audio tap)"
                    : "none: disabled (audio:false)";
            }
            // state is set before the future completes, so a status reply triggered by completion
            // already reports done.
            job.state = "done";
            job.future.complete(null);
        } catch (Exception e) {
            job.fail("could not finish the clip: " + e.getMessage());
        }
    }

    // ── clip: status ───────────────────────────────────────────────────────────

    public static java.util.concurrent.CompletableFuture<JsonObject> status(AgentArgs args) {
        // Returns a future instead of blocking; it completes at once unless wait_s asks to wait
        // for the job to finish.
        java.util.concurrent.CompletableFuture<JsonObject> result = new java.util.concurrent.CompletableFuture<>();
        Job job;
        int waitS;
        try {
            job = JOBS.get(args.requiredString("job"));
            // wait_s is clamped to 0…25 s, e.g. -3 becomes 0 and 40 becomes 25.
            waitS = Math.max(0, Math.min(25, args.optInt("wait_s", 0)));
        } catch (AgentException e) {
            result.completeExceptionally(e);
            return result;
        }
        if (job == null) {
            result.completeExceptionally(new AgentException("BAD_ARGS", "unknown job"));
            return result;
        }
        if (waitS == 0 || job.future.isDone()) {
            result.complete(job.toJson());
        } else {
            // copy() matters: completeOnTimeout on the job's own future would complete it with
            // null on timeout and make busy and render treat the job as finished. Either way the
            // reply is the job's JSON at that moment.
            job.future.copy().completeOnTimeout(null, waitS, TimeUnit.SECONDS)
                .whenComplete((v, e) -> result.complete(job.toJson()));
        }
        return result;
    }

    // ── camera ─────────────────────────────────────────────────────────────────

    /**
     * The camera keyframes: {@code {"orbit": {...}}} or {@code {"path": {"points": [[x,y,z,
     * yaw,pitch],…]}}}, path points spaced evenly over the clip.
     */
    private static List<double[]> camera(AgentArgs args, long durationMs) throws AgentException {
        // The camera is mandatory; there is no default path.
        if (!args.has("camera")) {
            throw new AgentException("BAD_ARGS", "camera {orbit|path} is required");
        }
        JsonObject camera = args.asMap().get("camera").getAsJsonObject();
        // Each key is {time ms, x, y, z, yaw, pitch}, the order timeline reads them in.
        List<double[]> keys = new ArrayList<>();
        try {
            if (camera.has("orbit")) {
                JsonObject orbit = camera.getAsJsonObject("orbit");
                JsonArray c = orbit.getAsJsonArray("center");
                double cx = c.get(0).getAsDouble();
                double cy = c.get(1).getAsDouble();
                double cz = c.get(2).getAsDouble();
                double radius = orbit.get("radius").getAsDouble();
                double height = orbit.get("height").getAsDouble();
                // degrees defaults to a full circle and start_deg to 0, with angles running from
                // +x toward +z as the cos and sin below place the camera.
                double degrees = orbit.has("degrees") ? orbit.get("degrees").getAsDouble() : 360.0;
                double startDeg = orbit.has("start_deg") ? orbit.get("start_deg").getAsDouble() : 0.0;
                if (radius <= 0) {
                    throw new AgentException("BAD_ARGS", "orbit.radius must be > 0");
                }
                // One keyframe per ORBIT_STEP_S and never fewer than 2 steps: 10000 ms gives 40
                // steps, i.e. 41 keyframes at 0, 250, …, 10000 ms, while 300 ms gives ceil(1.2) =
                // 2 steps.
                int steps = Math.max(2, (int) Math.ceil((durationMs / 1000.0) / ORBIT_STEP_S));
                // NaN tells lookAt that the first keyframe has no previous yaw to unwrap against.
                double previousYaw = Double.NaN;
                for (int i = 0; i <= steps; i++) {
                    double f = (double) i / steps;
                    double angle = Math.toRadians(startDeg + degrees * f);
                    double x = cx + radius * Math.cos(angle);
                    double z = cz + radius * Math.sin(angle);
                    // The camera rides height above the center but still aims at the center point
                    // itself, so a positive height looks down.
                    double y = cy + height;
                    double[] look = lookAt(x, y, z, cx, cy, cz, previousYaw);
                    previousYaw = look[0];
                    // Times are rounded to whole milliseconds; the last keyframe lands exactly on
                    // durationMs because f reaches 1.
                    keys.add(new double[]{Math.round(durationMs * f), x, y, z, look[0], look[1]});
                }
            } else if (camera.has("path")) {
                JsonArray points = camera.getAsJsonObject("path").getAsJsonArray("points");
                // Two points are needed so the divisor points.size() - 1 below is at least 1.
                if (points.size() < 2) {
                    throw new AgentException("BAD_ARGS", "path needs at least 2 points");
                }
                for (int i = 0; i < points.size(); i++) {
                    JsonArray p = points.get(i).getAsJsonArray();
                    // Points are spread evenly in time regardless of distance: three points over
                    // 10000 ms fall at 0, 5000 and 10000 ms.
                    long t = Math.round(durationMs * ((double) i / (points.size() - 1)));
                    keys.add(new double[]{
                        t, p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble(),
                        p.get(3).getAsDouble(), p.get(4).getAsDouble()});
                }
            } else {
                throw new AgentException("BAD_ARGS", "camera needs orbit or path");
            }
        } catch (AgentException e) {
            // AgentExceptions pass through unchanged; only other runtime errors, such as a missing
            // field, a wrong type or a point with fewer than five numbers, are rewrapped.
            throw e;
        } catch (RuntimeException e) {
            throw new AgentException("BAD_ARGS", "bad camera: " + e.getMessage());
        }
        return keys;
    }

    /**
     * Yaw/pitch (vanilla conventions — pitch down positive, yaw from +z toward −x) looking
     * from the point at the target, with the yaw unwrapped against the previous keyframe so
     * consecutive keyframes never swing by more than 180°.
     */
    private static double[] lookAt(double x, double y, double z, double tx, double ty, double tz, double previousYaw) {
        // Direction from camera to target; e.g. from (cx + r, y, cz) to the center, dx is -r and
        // dz is 0, so yaw = atan2(r, 0) = 90°.
        double dx = tx - x;
        double dy = ty - y;
        double dz = tz - z;
        double yaw = Math.toDegrees(Math.atan2(-dx, dz));
        // Pitch is the negated elevation angle, so a target below the camera (dy < 0) gives a
        // positive pitch.
        double pitch = -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        if (!Double.isNaN(previousYaw)) {
            // Unwrapping picks the 360° equivalent nearest the previous yaw: previous 170 and raw
            // -170 differ by -340, so 360 is added and 190 is returned; over a full orbit the yaw
            // keeps growing past ±180 instead of jumping back.
            while (yaw - previousYaw > 180) {
                yaw -= 360;
            }
            while (yaw - previousYaw < -180) {
                yaw += 360;
            }
        }
        return new double[]{yaw, pitch};
    }

    // ── mod seams ──────────────────────────────────────────────────────────────

    private static void requireReplayMod() throws AgentException {
        // list and start call this first so a missing mod gives NO_REPLAYMOD rather than a
        // reflection error.
        if (!available()) {
            throw new AgentException("NO_REPLAYMOD",
                "Replay Mod is not installed in this instance (enable capture tools for it in the launcher)");
        }
    }

    /** The open replay's handler, or null between replays. */
    private static Object handler() throws Exception {
        // A null instance means no handler; otherwise getReplayHandler decides.
        Object replay = Class.forName(REPLAY).getField("instance").get(null);
        return replay == null ? null : replay.getClass().getMethod("getReplayHandler").invoke(replay);
    }

    /** Is a replay open? */
    private static boolean inReplay() {
        try {
            // Any reflection failure, including the mod being absent, counts as not in a replay.
            return handler() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void endReplay() {
        try {
            // Does nothing when no replay is open and only logs on failure, so the cleanup paths
            // that call it never receive an exception from it.
            Object handler = handler();
            if (handler != null) {
                handler.getClass().getMethod("endReplay").invoke(handler);
            }
        } catch (Throwable t) {
            LOGGER.warn("agent: could not close the replay: {}", t.toString());
        }
    }

    /**
     * The render timeline: a Catmull-Rom camera path through the keyframes, with time
     * keyframes mapping clip time to replay time 1:1 from the clip start.
     */
    private static Object timeline(Job job) throws Exception {
        // A fresh SPTimeline per job, so keyframes from earlier clips never carry over.
        Class<?> spClass = Class.forName(SP_TIMELINE);
        Object sp = spClass.getConstructor().newInstance();
        Class<?> interpolator = Class.forName(INTERPOLATOR);
        Object catmull = interpolator.getMethod("valueOf", String.class).invoke(null, "CATMULL_ROM");
        spClass.getMethod("setDefaultInterpolatorType", interpolator).invoke(sp, catmull);

        Method addTime = spClass.getMethod("addTimeKeyframe", long.class, int.class);
        // Two time keyframes map clip time to replay time: clip 0 ms plays replay startMs and clip
        // durationMs plays startMs + durationMs, e.g. 0→12500 and 8000→20500; replay times are
        // narrowed to int milliseconds.
        addTime.invoke(sp, 0L, (int) job.startMs);
        addTime.invoke(sp, job.durationMs, (int) (job.startMs + job.durationMs));

        Method addPosition = spClass.getMethod("addPositionKeyframe", long.class, double.class,
            double.class, double.class, float.class, float.class, float.class, int.class);
        for (double[] k : job.keyframes) {
            // Time, position and yaw/pitch as floats come from each keyframe; the trailing 0f and
            // -1 are the same for every keyframe.
            addPosition.invoke(sp, (long) k[0], k[1], k[2], k[3], (float) k[4], (float) k[5], 0f, -1);
        }
        return spClass.getMethod("getTimeline").invoke(sp);
    }

    /**
     * The render settings: default render method, custom MP4 encoding through ffmpeg at the
     * job's size and frame rate into the intermediate video file, no anti-aliasing.
     */
    private static Object settings(Job job) throws Exception {
        Class<?> settings = Class.forName(SETTINGS);
        Class<?> method = Class.forName("com.replaymod.render.RenderSettings$RenderMethod");
        Class<?> preset = Class.forName("com.replaymod.render.RenderSettings$EncodingPreset");
        Class<?> aa = Class.forName("com.replaymod.render.RenderSettings$AntiAliasing");
        Class<?> color = Class.forName(COLOR);
        // ffmpeg reads raw BGRA frames from standard input; -an keeps this intermediate silent
        // because audio is added later in finish.
        String exportArgs = "-y -f rawvideo -pix_fmt bgra -s %WIDTH%x%HEIGHT% -r %FPS% -i - "
            + "%FILTERS%-an -c:v libx264 -preset medium -crf 18 -pix_fmt yuv420p "
            + "-movflags +faststart \"%FILENAME%\"";
        // The constructor is matched by its exact 22-parameter signature, and the argument list
        // below must line up with it position by position.
        Constructor<?> ctor = settings.getConstructor(method, preset,
            int.class, int.class, int.class, int.class, File.class,
            boolean.class, boolean.class, boolean.class, boolean.class, boolean.class, color,
            int.class, int.class, boolean.class, boolean.class, boolean.class, aa,
            String.class, String.class, boolean.class);
        // In order: render method DEFAULT, preset MP4_CUSTOM, the job's width, height and fps, a
        // fixed 20_000_000, the intermediate file, five flags and a null color, 360 and 180, three
        // more flags, anti-aliasing NONE, the ffmpeg path, the export arguments above and a final
        // false.
        return ctor.newInstance(
            method.getMethod("valueOf", String.class).invoke(null, "DEFAULT"),
            preset.getMethod("valueOf", String.class).invoke(null, "MP4_CUSTOM"),
            job.width, job.height, job.fps, 20_000_000,
            job.video.toFile(),
            true, false, false, false, false, null,
            360, 180,
            false, false, false,
            aa.getMethod("valueOf", String.class).invoke(null, "NONE"),
            AgentRecorder.ffmpegPath(), exportArgs, false);
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private static double number(AgentArgs args, String name) throws AgentException {
        try {
            // A missing key and a non-numeric value both surface as RuntimeExceptions and become
            // the same BAD_ARGS message.
            return args.asMap().get(name).getAsDouble();
        } catch (RuntimeException e) {
            throw new AgentException("BAD_ARGS", name + " must be a number");
        }
    }

    /** The root cause of a reflection-wrapped throwable, as text. */
    private static String rootMessage(Throwable t) {
        // Walks the cause chain to its deepest throwable, e.g. an InvocationTargetException
        // wrapping a RuntimeException wrapping an IOException yields the IOException's toString;
        // the self-reference check stops at a throwable that is its own cause.
        Throwable cause = t;
        while (cause instanceof InvocationTargetException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.toString();
    }

    /** A clip render job and its state. */
    private static final class Job {
        /**
         * Written by start, awaitWorld, render and the background finish task and read by status;
         * the fields status reads while a job runs are volatile.
         */
        final String id;
        final Path replay;
        final Path out;
        final Path video;
        final int width;
        final int height;
        final int fps;
        final long startMs;
        final long durationMs;
        final List<double[]> keyframes;
        final Path sidecar;
        final long replayDate;
        /**
         * Completes with null on both success and failure; state and error, not the future's
         * value, tell the two apart.
         */
        final java.util.concurrent.CompletableFuture<Void> future = new java.util.concurrent.CompletableFuture<>();

        /**
         * Moves loading → rendering → done, or to failed from any of those steps.
         */
        volatile String state = "loading";
        /**
         * Set only once rendering starts; until then toJson reports the estimate.
         */
        volatile Object renderer;
        volatile String error;
        volatile String audioNote;
        volatile double renderSeconds;
        /**
         * Set once in start and read only by this class's own steps, not by toJson.
         */
        boolean audioWanted;
        long loadingSince;

        Job(String id, Path replay, Path out, Path video, int width, int height, int fps,
                long startMs, long durationMs, List<double[]> keyframes, Path sidecar, long replayDate) {
            this.id = id;
            this.replay = replay;
            this.out = out;
            this.video = video;
            this.width = width;
            this.height = height;
            this.fps = fps;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.keyframes = keyframes;
            this.sidecar = sidecar;
            this.replayDate = replayDate;
        }

        void fail(String why) {
            // error and state are written before the future completes, so anything woken by
            // completion sees the failure details.
            error = why;
            state = "failed";
            future.complete(null);
            LOGGER.warn("agent: clip {} failed: {}", id, why);
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("job", id);
            json.addProperty("state", state);
            // Estimated the same way as start's reply, e.g. 8000 ms at 30 fps gives 240.
            int total = (int) (durationMs * fps / 1000);
            // A finished job reports all frames done; any other state starts from 0.
            int done = "done".equals(state) ? total : 0;
            Object r = renderer;
            // While a renderer exists and the job is not done, its own counts replace the
            // estimate; a reflection failure keeps the estimate.
            if (r != null && !"done".equals(state)) {
                try {
                    done = (Integer) r.getClass().getMethod("getFramesDone").invoke(r);
                    total = (Integer) r.getClass().getMethod("getTotalFrames").invoke(r);
                } catch (Exception ignored) {
                    // progress unavailable; keep the estimate
                }
            }
            json.addProperty("frames_done", done);
            json.addProperty("total_frames", total);
            json.addProperty("width", width);
            json.addProperty("height", height);
            json.addProperty("fps", fps);
            // Output path, render time and the audio note are reported only for done jobs.
            if ("done".equals(state)) {
                json.addProperty("video_path", AgentCapture.relative(out));
                // Rounded to one decimal place, e.g. 41.27 s becomes 41.3.
                json.addProperty("render_s", Math.round(renderSeconds * 10) / 10.0);
                json.addProperty("audio", audioNote);
            }
            if (error != null) {
                json.addProperty("error", error);
            }
            return json;
        }
    }
}
