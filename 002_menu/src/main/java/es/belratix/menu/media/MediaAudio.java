package es.belratix.menu.media;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.SoundCategory;
import net.minecraft.client.audio.SoundHandler;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One instance, one playback session: a daemon pump thread that drains the
 * {@link MediaRing} into a {@link SourceDataLine} for the whole song.
 *
 * <p>Volume is real sample-level scaling, and the OpenAL {@code SoundSystem}
 * is never touched. Vanilla music is only ducked — while a track streams, the
 * next music start is swallowed by a {@link PlaySoundEvent} gate, registered
 * on the event bus by {@link #registerMusicGate()}.
 */
public final class MediaAudio {

    private static final Logger LOGGER = LogManager.getLogger("espectral-media");
    private static final MediaAudio INSTANCE = new MediaAudio();

    private static final int BUFFER_MILLIS = 250;
    /** Frames pumped per write: 1024 PCM16 stereo frames = 4 KiB. */
    private static final int CHUNK_FRAMES = 1024;
    private static final int JOIN_MILLIS = 400;

    private volatile Session session;
    private volatile boolean paused;
    /** Whether the player wants ambient music ducked while a track streams. */
    private volatile boolean ducking;
    private volatile float mediaVolume = 0.7f;
    private volatile float masterVolume = 1f;
    /** Precombined gain, read by the pump thread for every chunk. */
    private volatile float gain = 0.7f;
    /** Last music-category sound the gate saw; only set when it was let through. */
    private volatile ISound lastVanillaMusic;

    private MediaAudio() {}

    public static MediaAudio get() { return INSTANCE; }

    /** Wires the {@link MediaAudio#onPlaySound} gate. */
    public static void registerMusicGate() {
        MinecraftForge.EVENT_BUS.register(INSTANCE);
    }

    /**
     * Starts feeding {@code ring} from {@code decoder} on the pump thread.
     */
    synchronized void startStreaming(MediaRing ring, MediaDecoder decoder, float volume) {
        // Stopping first keeps a single pump thread per instance; the old line is stopped and
        // flushed before a new one is opened.
        stopStreaming();
        mediaVolume = clamp01(volume);
        recomputeGain();
        paused = false;
        Session s = new Session(ring, decoder);
        // Published before the thread starts, so finished() and error() report on the new session
        // at once.
        session = s;
        Thread t = new Thread(() -> pump(s), "espectral-media-audio");
        t.setDaemon(true);
        // Set before start() and under the same lock as stopStreaming(), so a stop always finds
        // the thread to interrupt and join.
        s.thread = t;
        t.start();
    }

    /** Stops the current session, draining nothing. Safe to call repeatedly. */
    synchronized void stopStreaming() {
        Session s = session;
        session = null;
        if (s == null) return;
        // Cleared before the line is stopped, so the pump treats the exceptions this provokes as
        // expected and skips drain().
        s.running = false;
        // stop and flush the line so queued audio is dropped instead of played out
        SourceDataLine line = s.line;
        if (line != null && line.isOpen()) {
            line.stop();
            line.flush();
        }
        Thread t = s.thread;
        if (t != null) {
            t.interrupt();
            try {
                // Bounded wait of JOIN_MILLIS (400 ms); a pump still blocked may outlive this
                // call, but it only acts while running is true.
                t.join(JOIN_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Live volume slider feed (0‥1). Applied next chunk, no lock on the path. */
    void applyVolume(float volume) {
        mediaVolume = clamp01(volume);
        recomputeGain();
    }

    /** Pauses or resumes the line. */
    void setPaused(boolean value) {
        paused = value;
        Session s = session;
        SourceDataLine line = s == null ? null : s.line;
        if (line != null && line.isOpen()) {
            try {
                if (value) {
                    line.stop();
                } else {
                    line.start();
                }
            } catch (IllegalStateException e) {
                // line raced to closed between the check and the call
            }
        }
    }

    /** Client-tick refresh of the cross-thread gain inputs. */
    void tick(Minecraft mc) {
        // The master slider is read on the client thread; the pump only ever reads the precombined
        // gain.
        masterVolume = mc.field_71474_y.func_151438_a(SoundCategory.MASTER);
        recomputeGain();
    }

    boolean finished() {
        Session s = session;
        return s != null && s.finished;
    }

    String error() {
        Session s = session;
        return s == null ? null : s.error;
    }

    /**
     * Approximate elapsed time of the current session in ms. PCM bytes written
     * minus bytes still queued in the line buffer, divided by the frame rate.
     */
    long playedMs() {
        Session s = session;
        if (s == null || s.frameBytes <= 0) return 0L;
        SourceDataLine line = s.line;
        // Queued bytes are the line buffer minus its free space, floored at 0 if available()
        // exceeds the recorded size.
        long queued = line == null || !line.isOpen()
                ? 0
                : Math.max(0, s.bufferBytes - line.available());
        long played = Math.max(0L, s.written - queued);
        // Bytes become frames first, then ms; multiplying by 1000 before dividing keeps precision.
        // Example: 44100 Hz, 4-byte frames, 441000 written, 44100 queued gives 396900 / 4 = 99225
        // frames, so 2250 ms.
        return played / s.frameBytes * 1000L / (long) s.frameRate;
    }

    /** Turns ducking on or off; stops the last vanilla music at once if a track is audible. */
    void duckVanillaMusic(boolean on) {
        ducking = on;
        if (on && audible()) silenceVanillaMusic();
    }

    /**
     * Sound gate: while a track is audible, a vanilla music sound is swallowed
     * before it plays. Otherwise the sound is remembered so ducking can stop it later.
     */
    @SubscribeEvent
    public void onPlaySound(PlaySoundEvent event) {
        // A null result means another handler already cancelled the sound, so there is nothing to
        // gate.
        if (event.result == null || !isMusic(event)) return;
        if (audible()) {
            // A null result cancels the sound, so the music never starts while the track is
            // audible.
            event.result = null;
        } else {
            lastVanillaMusic = event.sound;
        }
    }

    private boolean audible() {
        Session s = session;
        // Music passes while ducking is off, no session runs, the track ended or playback is
        // paused.
        return ducking && s != null && s.running && !s.finished && !paused;
    }

    private void silenceVanillaMusic() {
        ISound music = lastVanillaMusic;
        if (music == null) return;
        SoundHandler handler = Minecraft.func_71410_x().func_147118_V();
        // Only a sound the handler still reports as playing is stopped.
        if (handler.func_147692_c(music)) handler.func_147683_b(music);
    }

    private static boolean isMusic(PlaySoundEvent event) {
        if (event.category == SoundCategory.MUSIC) return true;
        // Sounds whose name starts with "music." count as music even outside the MUSIC category.
        return event.sound != null
                && event.sound.func_147650_b().func_110623_a().startsWith("music.");
    }

    private void recomputeGain() {
        gain = mediaVolume * masterVolume;
    }

    private void pump(Session s) {
        SourceDataLine line = null;
        try {
            AudioFormat format = awaitFormat(s);
            if (format == null) return; // cancelled, failed, or empty file
            if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
                    || format.getSampleSizeInBits() != 16) {
                // applyGain only handles signed 16-bit PCM
                s.error = "unsupported PCM format: " + format;
                LOGGER.warn("Media playback stopped: {}", s.error);
                return;
            }

            int frameBytes = format.getFrameSize();
            // Frames are truncated before scaling by frame size, so the buffer is a whole number
            // of frames. Example: 44100 Hz gives 11025 frames, times 4 bytes = 44100 bytes.
            int bufferBytes = (int) (format.getFrameRate() * BUFFER_MILLIS / 1000) * frameBytes;
            line = (SourceDataLine) AudioSystem.getLine(
                    new DataLine.Info(SourceDataLine.class, format));
            line.open(format, bufferBytes);
            s.bigEndian = format.isBigEndian();
            s.frameRate = format.getFrameRate();
            s.frameBytes = frameBytes;
            // The line may grant a different size than requested; playedMs() needs the real one.
            s.bufferBytes = line.getBufferSize();
            s.line = line;
            // Honours a pause set before the line existed, since setPaused() had no line to stop
            // then.
            if (paused) line.stop(); else line.start();

            byte[] buf = new byte[frameBytes * CHUNK_FRAMES];
            while (s.running) {
                int n = s.ring.read(buf, 0, buf.length);
                if (n == 0) {
                    // An empty ring ends the song only once the decoder is done; otherwise it is a
                    // temporary underrun.
                    if (s.decoder.atEof() && s.ring.available() == 0) break;
                    s.ring.awaitData(20);
                    continue;
                }
                // The gain is read once per chunk, so a slider change takes effect on the next
                // chunk.
                applyGain(buf, n, gain, s.bigEndian);
                int off = 0;
                // Partial writes are retried until the chunk is sent; clearing running abandons
                // the rest.
                while (off < n && s.running) {
                    int w = line.write(buf, off, n - off);
                    off += w;
                    // Counts only bytes the line accepted, which playedMs() relies on.
                    s.written += w;
                }
            }
            // drain only when the track ended on its own — stopStreaming() flushes instead
            if (s.running) {
                line.drain();
                s.finished = true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Throwable e) {
            // a failure after stopStreaming() is expected and not reported
            if (s.running) {
                s.error = e.toString();
                LOGGER.warn("Media audio failed: {}", e.toString());
            }
        } finally {
            if (line != null) {
                // Runs on every exit path, including cancellation and failure, so the device is
                // always released.
                line.stop();
                line.close();
            }
            // Every end but a stop ends the track (an empty file, a failure, an unsupported
            // format), so ducking lets the music through again and finished() reports it.
            if (s.running) s.finished = true;
        }
    }

    /** Waits for the decoder's AudioFormat; null if it failed, hit an empty file, or was cancelled. */
    private static AudioFormat awaitFormat(Session s) throws InterruptedException {
        while (s.running) {
            AudioFormat format = s.decoder.format();
            if (format != null) return format;
            if (s.decoder.error() != null || s.decoder.atEof()) return null;
            Thread.sleep(5);
        }
        return null;
    }

    /**
     * Scales interleaved 16-bit samples in place. Clamped, so loud sources
     * saturate instead of wrapping.
     */
    private static void applyGain(byte[] buf, int n, float g, boolean bigEndian) {
        // i + 1 < n skips a trailing odd byte rather than reading past n.
        for (int i = 0; i + 1 < n; i += 2) {
            int hi = bigEndian ? buf[i] : buf[i + 1];
            int lo = bigEndian ? buf[i + 1] : buf[i];
            // The short cast sign-extends. Example: high 0xFF, low 0x38 gives -200.
            int sample = (short) ((hi << 8) | (lo & 0xFF));
            // Example: -200 at gain 0.7 gives -140. The clamp keeps any result inside the 16-bit
            // range.
            int scaled = Math.round(sample * g);
            if (scaled > 32767) scaled = 32767;
            else if (scaled < -32768) scaled = -32768;
            if (bigEndian) {
                buf[i] = (byte) (scaled >> 8);
                buf[i + 1] = (byte) scaled;
            } else {
                buf[i] = (byte) scaled;
                buf[i + 1] = (byte) (scaled >> 8);
            }
        }
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** One per {@code startStreaming()} call; the thread dies with its session. */
    private static final class Session {
        final MediaRing ring;
        final MediaDecoder decoder;
        volatile boolean running = true;
        volatile boolean finished;
        volatile String error;
        volatile SourceDataLine line;
        volatile int bufferBytes;
        volatile int frameBytes;
        /**
         * Starts at 1 so playedMs() never divides by zero before the line is opened.
         */
        volatile float frameRate = 1f;
        volatile boolean bigEndian;
        volatile long written;
        /**
         * Not volatile: it is only read and written under the MediaAudio lock.
         */
        Thread thread;

        Session(MediaRing ring, MediaDecoder decoder) {
            this.ring = ring;
            this.decoder = decoder;
        }
    }
}
