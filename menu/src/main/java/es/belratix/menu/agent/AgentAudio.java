/*
 * Opening, pumping and sinks are separate steps. openLoopback keeps the device handle, attributes
 * builds the context request for its render format, and startPump starts a thread that renders the
 * mix at wall-clock pace. attach and detach add and remove sinks at any time. stopPump clears the
 * shared pump and device fields, which ends the thread's loop.
 */
package es.belratix.menu.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTLoopback;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The game-audio tap. While the agent runs, the sound engine opens an OpenAL Soft loopback device
 * instead of a real output (AgentAudioLibraryMixin); a pump thread renders that device's mix in real
 * time as 16-bit little-endian 48 kHz stereo PCM and writes it to every attached sink (a recording's or
 * the replay sidecar's PCM file).
 */
public final class AgentAudio {

    private static final Logger LOGGER = LogManager.getLogger("espectral-client");

    /** The PCM format the recorder and the replay mux read: s16le, 48 kHz, stereo. */
    public static final int RATE = 48_000;
    /**
     * Two channels of 2-byte samples.
     */
    private static final int BYTES_PER_FRAME = 4;
    /** At most this many frames (100 ms) are rendered in one go. */
    private static final int MAX_CHUNK = RATE / 10;

    /**
     * Zero means no loopback device is open.
     */
    private static volatile long device;
    /**
     * The current pump thread; its loop runs only while this field still names it.
     */
    private static volatile Thread pump;
    /**
     * The last reason recorded by openLoopback when it failed.
     */
    private static volatile String failure;
    /**
     * Copy-on-write, so the pump iterates without locking while attach and detach change the list.
     */
    private static final List<Sink> SINKS = new CopyOnWriteArrayList<>();

    /** One attached output and the audio frames written to it. */
    public static final class Sink {
        private final OutputStream out;
        /**
         * Counts frames that were actually written, not frames offered.
         */
        private long frames;
        /**
         * Set by a write failure or by detach; once set, every later write is skipped.
         */
        private boolean broken;

        private Sink(OutputStream out) {
            this.out = out;
        }

        /**
         * Synchronized with detach, so detach sees the frame count after any write in progress.
         */
        private synchronized void write(byte[] pcm, int length) {
            if (broken) return;
            try {
                out.write(pcm, 0, length);
                frames += length / BYTES_PER_FRAME;
            } catch (IOException e) {
                broken = true;
                LOGGER.warn("agent: audio sink failed: {}", e.toString());
            }
        }
    }

    private AgentAudio() {}

    /** Why the tap cannot deliver audio, or null when it can. */
    public static String unavailableReason() {
        // A missing device is reported before a stopped pump, with the recorded failure preferred
        // when there is one.
        if (device == 0) {
            return failure != null ? failure : "the game's sound engine has not opened the loopback audio tap";
        }
        return pump == null ? "the loopback audio pump is not running" : null;
    }

    /** Opens the loopback device for the sound engine (agent only); 0 when not opened. */
    public static long openLoopback() {
        // Without the agent this returns 0 and opens nothing.
        if (!AgentRuntime.enabled()) {
            return 0L;
        }
        try {
            // Capabilities for the default device, needed before querying the extension.
            ALC.createCapabilities(0L);
            if (!ALC10.alcIsExtensionPresent(0L, "ALC_SOFT_loopback")) {
                failure = "OpenAL has no ALC_SOFT_loopback";
                return 0L;
            }
            long handle = SOFTLoopback.alcLoopbackOpenDeviceSOFT((ByteBuffer) null);
            if (handle == 0L) {
                failure = "OpenAL could not open a loopback device";
                return 0L;
            }
            // The format is checked before the handle is kept; an unsupported device is closed
            // again.
            if (!SOFTLoopback.alcIsRenderFormatSupportedSOFT(handle, RATE, SOFTLoopback.ALC_STEREO_SOFT,
                    SOFTLoopback.ALC_SHORT_SOFT)) {
                ALC10.alcCloseDevice(handle);
                failure = "the loopback device cannot render 16-bit 48 kHz stereo";
                return 0L;
            }
            device = handle;
            LOGGER.info("agent: game audio goes through the loopback tap");
            return handle;
        } catch (Throwable t) {
            failure = "the loopback audio tap failed: " + t;
            return 0L;
        }
    }

    public static boolean loopbackOpen() {
        return device != 0L;
    }

    /** The context attributes: the stock ones plus the loopback render format. */
    public static IntBuffer attributes(MemoryStack stack, IntBuffer stock) {
        // n counts the stock ints before the terminating 0, stepping one key/value pair at a time.
        int n = 0;
        if (stock != null) {
            int at = stock.position();
            // Key/value pairs up to the terminating 0.
            while (at + n + 1 < stock.limit() && stock.get(at + n) != 0) n += 2;
        }
        // Room for the stock pairs, three loopback pairs and a closing 0: n + 7.
        IntBuffer out = stack.callocInt(n + 7);
        for (int i = 0; i < n; i++) out.put(stock.get(stock.position() + i));
        out.put(SOFTLoopback.ALC_FORMAT_CHANNELS_SOFT).put(SOFTLoopback.ALC_STEREO_SOFT)
                .put(SOFTLoopback.ALC_FORMAT_TYPE_SOFT).put(SOFTLoopback.ALC_SHORT_SOFT)
                .put(ALC10.ALC_FREQUENCY).put(RATE)
                .put(0);
        // Flipped so the buffer reads from its start.
        return out.flip();
    }

    /** Starts rendering the loopback mix in real time (once its context exists). */
    public static synchronized void startPump() {
        // A no-op without a device or while a pump already runs.
        if (device == 0L || pump != null) return;
        // The handle is captured, so the thread keeps it after stopPump zeroes device.
        long handle = device;
        Thread thread = new Thread(() -> pumpLoop(handle), "espectral-agent-audio");
        // As a daemon thread, the pump does not keep the JVM alive.
        thread.setDaemon(true);
        pump = thread;
        thread.start();
    }

    /** Stops the pump; the sound engine closes the device itself. */
    public static synchronized void stopPump() {
        Thread thread = pump;
        // Clearing pump first makes the loop's identity check fail on its next pass.
        pump = null;
        device = 0L;
        if (thread != null) {
            // Interrupting wakes the pump from its sleep.
            thread.interrupt();
            try {
                // Waits at most one second for the thread to finish.
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void pumpLoop(long handle) {
        // Off-heap buffer for OpenAL to render into; a heap copy is needed for the streams.
        ByteBuffer buffer = MemoryUtil.memAlloc(MAX_CHUNK * BYTES_PER_FRAME);
        byte[] bytes = new byte[MAX_CHUNK * BYTES_PER_FRAME];
        long start = System.nanoTime();
        long rendered = 0;
        try {
            while (pump == Thread.currentThread()) {
                // Frames owed by wall-clock time minus those already rendered; after 0.25 s with
                // none rendered that is 12,000, sent as chunks of 4800, 4800 and 2400.
                long due = (System.nanoTime() - start) * RATE / 1_000_000_000L - rendered;
                while (due > 0) {
                    int frames = (int) Math.min(due, MAX_CHUNK);
                    buffer.clear();
                    SOFTLoopback.alcRenderSamplesSOFT(handle, buffer, frames);
                    // An absolute get, so it does not move the buffer position.
                    buffer.get(0, bytes, 0, frames * BYTES_PER_FRAME);
                    for (Sink sink : SINKS) sink.write(bytes, frames * BYTES_PER_FRAME);
                    rendered += frames;
                    due -= frames;
                }
                // A 10 ms wait means about 480 frames are due on each wake.
                Thread.sleep(10);
            }
        } catch (InterruptedException e) {
            // stopped
        } finally {
            // The native buffer is freed on every exit path.
            MemoryUtil.memFree(buffer);
        }
    }

    /** Sends the tap's PCM to the stream from now on. */
    public static Sink attach(OutputStream out) {
        // The sink receives only chunks rendered after it is added.
        Sink sink = new Sink(out);
        SINKS.add(sink);
        return sink;
    }

    /** Stops sending to the sink; the audio frames it got (0 for null). The stream may be closed after. */
    public static long detach(Sink sink) {
        if (sink == null) return 0L;
        SINKS.remove(sink);
        // Waits for any write in progress, then marks the sink broken so nothing more is written,
        // and returns its frame count.
        synchronized (sink) {
            sink.broken = true;
            return sink.frames;
        }
    }
}
